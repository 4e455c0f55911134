package com.garletia.mule.throttling.policy.api;

/**
 * A policy's verdict on one message.
 */
public enum ThrottlingResponse {

  ACCEPTED, DELAYED, DISCARDED;

  /**
   * At most one of delay() and discard() is true. ACCEPTED gives false for both.
   */
  public boolean delay() {
    return this == DELAYED;
  }

  public boolean discard() {
    return this == DISCARDED;
  }
}
