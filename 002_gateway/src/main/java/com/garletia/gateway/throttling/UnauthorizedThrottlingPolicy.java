/*
 * A policy that refuses every request: throttle always throws UnauthorizedException carrying the
 * configured message, status code and content type, and statistics are never available.
 */
package com.garletia.gateway.throttling;

import com.garletia.gateway.UnauthorizedException;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicy;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicyStatistics;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicyStatisticsNotSupportedException;
import com.garletia.mule.throttling.policy.api.ThrottlingResponse;

import org.mule.api.MuleEvent;
import org.mule.config.i18n.CoreMessages;
import org.mule.module.http.api.HttpConstants;

public class UnauthorizedThrottlingPolicy implements ThrottlingPolicy {

  private String message;
  private int statusCode;
  private String contentType;

  /**
   * Defaults to the HTTP 401 status code and a null content type, which
   * IdWrappedThrottlingPolicy.isValidRequest replaces with text/plain.
   */
  public UnauthorizedThrottlingPolicy(String message) {
    this(message, HttpConstants.HttpStatus.UNAUTHORIZED.getStatusCode(), null);
  }

  public UnauthorizedThrottlingPolicy(String message, int statusCode, String contentType) {
    this.message = message;
    this.statusCode = statusCode;
    this.contentType = contentType;
  }

  /**
   * Never returns a response; callers that reach this method get the exception instead of a
   * throttling decision.
   */
  @Override
  public ThrottlingResponse throttle(MuleEvent muleEvent) {
    throw new UnauthorizedException(message, statusCode, contentType);
  }

  @Override
  public ThrottlingPolicyStatistics getStatistics() throws ThrottlingPolicyStatisticsNotSupportedException {
    throw new ThrottlingPolicyStatisticsNotSupportedException(CoreMessages.createStaticMessage(getClass().getName()
                                                                                               + " does not support policy statistics"));
  }

  /**
   * Nothing to release, since the policy holds only three plain values and no resources.
   */
  @Override
  public void dispose() {
  }

  public String getMessage() {
    return message;
  }

  public String getContentType() {
    return contentType;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
