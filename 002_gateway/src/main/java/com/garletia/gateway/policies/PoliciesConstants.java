/*
 * Holds shared key strings; PoliciesPropertiesUtils reads the two dotted keys as JVM system
 * properties, and the underscore-prefixed ones are plain names.
 */
package com.garletia.gateway.policies;

public class PoliciesConstants {

  public static final String POLICIES_POLLING_INTERVAL = "policies.polling.interval";
  public static final String POLICY_ID_FLOW_VARIABLE_NAME = "_policyId";
  public static final String POLICY_NAME_FLOW_VARIABLE_NAME =  "_policyName";
  public static final String POLICIES_REQUIRES_CONTRACTS = "_requiresContracts";
  public static final String POLICIES_INJECT_TRAITS = "policies.inject_traits";

}
