/*
 * Empty marker type for what a policy's getStatistics returns.
 */
package com.garletia.mule.throttling.policy.api;

public interface ThrottlingPolicyStatistics {

}
