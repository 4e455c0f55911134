/*
 * Runtime exception carrying the HTTP status and content type that a refusal should be answered
 * with; the one-argument form gives 401 and a null content type.
 */
package com.garletia.gateway;

import org.mule.module.http.api.HttpConstants;

public class UnauthorizedException extends RuntimeException {

  private final int statusCode;
  private final String contentType;

  public UnauthorizedException(String message) {
    this(message, HttpConstants.HttpStatus.UNAUTHORIZED.getStatusCode(), null);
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
