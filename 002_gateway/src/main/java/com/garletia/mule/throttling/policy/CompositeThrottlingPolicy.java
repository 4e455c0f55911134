/*
 * Combines several throttling policies into one: throttle asks them in array order, getStatistics
 * always throws, and dispose disposes each policy in order.
 */
package com.garletia.mule.throttling.policy;

import com.garletia.mule.throttling.policy.api.ThrottlingPolicy;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicyStatistics;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicyStatisticsNotSupportedException;
import com.garletia.mule.throttling.policy.api.ThrottlingResponse;

import org.mule.api.MuleEvent;
import org.mule.config.i18n.CoreMessages;

public class CompositeThrottlingPolicy implements ThrottlingPolicy {

  private ThrottlingPolicy[] policies;

  public CompositeThrottlingPolicy(ThrottlingPolicy[] policies) {
    this.policies = policies;
  }

  /**
   * Returns the held array itself, not a copy.
   */
  public ThrottlingPolicy[] getPolicies() {
    return policies;
  }

  /**
   * Asks each policy in order: the first discard wins, else delayed if any delayed, else accepted.
   */
  @Override
  public ThrottlingResponse throttle(MuleEvent event) {
    // Starting from ACCEPTED makes an empty array accept every message.
    ThrottlingResponse response = ThrottlingResponse.ACCEPTED;
    for (ThrottlingPolicy policy : policies) {
      ThrottlingResponse policyResponse = policy.throttle(event);
      // Returning here leaves later policies unasked: for delayed, discarded, accepted only two
      // are called, as the composite test counts.
      if (policyResponse.discard()) {
        return policyResponse;
      }
      // A later ACCEPTED never resets a delay, so delayed then accepted gives DELAYED.
      if (policyResponse.delay()) {
        response = policyResponse;
      }
    }
    return response;
  }

  @Override
  public ThrottlingPolicyStatistics getStatistics() throws ThrottlingPolicyStatisticsNotSupportedException {
    throw new ThrottlingPolicyStatisticsNotSupportedException(CoreMessages.createStaticMessage(getClass().getName()
                                                                                               + " does not support policy statistics"));
  }

  @Override
  public void dispose() {
    for (ThrottlingPolicy policy : policies) {
      policy.dispose();
    }
  }
}
