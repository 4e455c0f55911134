/*
 * Checked Mule exception thrown by getStatistics of a policy that keeps no statistics.
 */
package com.garletia.mule.throttling.policy.api;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class ThrottlingPolicyStatisticsNotSupportedException extends MuleException {

  public ThrottlingPolicyStatisticsNotSupportedException(Message message) {
    super(message);
  }
}
