package com.garletia.gateway;

public class UnauthorizedException extends RuntimeException {

  private final int statusCode;
  private final String contentType;

  public UnauthorizedException(String message) {
    this(message, 401, null);
  }

  public UnauthorizedException(String message, int statusCode, String contentType) {
    super(message);
    this.statusCode = statusCode;
    this.contentType = contentType;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getContentType() {
    return contentType;
  }
}
