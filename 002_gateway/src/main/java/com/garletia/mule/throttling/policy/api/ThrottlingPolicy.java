/*
 * Gives a verdict for each event, offers statistics or throws, and is disposed when done.
 */
package com.garletia.mule.throttling.policy.api;

import org.mule.api.MuleEvent;

public interface ThrottlingPolicy {

  ThrottlingResponse throttle(MuleEvent event);

  ThrottlingPolicyStatistics getStatistics() throws ThrottlingPolicyStatisticsNotSupportedException;

  void dispose();
}
