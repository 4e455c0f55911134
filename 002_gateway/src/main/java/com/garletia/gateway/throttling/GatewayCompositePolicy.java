/*
 * Normalizes any throttling policy into a composite and answers two questions about its members:
 * which wrapped member denies access outright, and whether every wrapped member accepts a given
 * event.
 */
package com.garletia.gateway.throttling;

import com.garletia.mule.throttling.policy.CompositeThrottlingPolicy;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicy;

import org.mule.api.MuleEvent;

public class GatewayCompositePolicy {

  private CompositeThrottlingPolicy compositeThrottlingPolicy;

  public GatewayCompositePolicy(ThrottlingPolicy throttlingPolicy) {
    ThrottlingPolicy policy = throttlingPolicy;
    // A single policy becomes a one-member composite, so the loops below can always iterate a
    // list.
    if (!(policy instanceof CompositeThrottlingPolicy))
      policy = new CompositeThrottlingPolicy(new ThrottlingPolicy[] {policy});

    this.compositeThrottlingPolicy = (CompositeThrottlingPolicy) policy;
  }

  public UnauthorizedThrottlingPolicy getUnauthorizedPolicy() {
    for (ThrottlingPolicy aPolicy : compositeThrottlingPolicy.getPolicies()) {
      if (aPolicy instanceof IdWrappedThrottlingPolicy
              && ((IdWrappedThrottlingPolicy)aPolicy).getThrottlingPolicy() instanceof UnauthorizedThrottlingPolicy) {
         return (UnauthorizedThrottlingPolicy) ((IdWrappedThrottlingPolicy)aPolicy).getThrottlingPolicy();
      }
    }

    return null;
  }

  /**
   * Stops at the first rejecting wrapper, so later wrappers never fire notifications or rewrite
   * the message; members that are not wrappers are skipped and count as accepting.
   */
  public boolean isValidRequest(MuleEvent muleEvent) {
    for (ThrottlingPolicy aPolicy : compositeThrottlingPolicy.getPolicies()) {
        if (aPolicy instanceof IdWrappedThrottlingPolicy && !((IdWrappedThrottlingPolicy) aPolicy).isValidRequest(muleEvent)) {
            return false;
        }
    }
    return true;
  }
}
