/*
 * Declares one callback that receives the event of a discarded message.
 */
package com.garletia.mule.throttling.policy;

import org.mule.api.MuleEvent;

public interface AnalyticsNotifier {

  void notifyMessageDiscarded(MuleEvent muleEvent);
}
