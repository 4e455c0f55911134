/*
 * Reads policy settings from JVM system properties; trait injection is true only when its property
 * equals "true", ignoring case.
 */
package com.garletia.gateway.policies;

public class PoliciesPropertiesUtils {

  public static Boolean doInjectTraits() {
    return Boolean.getBoolean(PoliciesConstants.POLICIES_INJECT_TRAITS);
  }

  public static String getPoliciesPollingInterval() {
    return System.getProperty(PoliciesConstants.POLICIES_POLLING_INTERVAL);
  }

}
