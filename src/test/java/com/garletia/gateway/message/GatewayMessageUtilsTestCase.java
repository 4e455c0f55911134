/*
 * Checks that extractFirstFromHeader takes the first comma-separated value of a header string or
 * the first element of a list, giving null for an empty list or null. Also checks that two policy
 * settings come from system properties.
 */
package com.garletia.gateway.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garletia.gateway.policies.PoliciesConstants;
import com.garletia.gateway.policies.PoliciesPropertiesUtils;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class GatewayMessageUtilsTestCase {

  @Test
  public void firstValueOfForwardedHeaderAndPolicySettings() {
    // Spaces around the comma are expected to be dropped from the first value.
    assertEquals("203.0.113.5", GatewayMessageUtils.extractFirstFromHeader("203.0.113.5 , 192.0.2.10"));
    assertEquals("203.0.113.5", GatewayMessageUtils.extractFirstFromHeader("203.0.113.5"));
    assertEquals("203.0.113.5", GatewayMessageUtils.extractFirstFromHeader(Arrays.asList("203.0.113.5", "192.0.2.10")));
    assertNull(GatewayMessageUtils.extractFirstFromHeader(Collections.emptyList()));
    assertNull(GatewayMessageUtils.extractFirstFromHeader(null));

    // Expected to be false while the property is unset; both properties are cleared in finally so
    // other tests see them unset.
    assertFalse(PoliciesPropertiesUtils.doInjectTraits());
    System.setProperty(PoliciesConstants.POLICIES_INJECT_TRAITS, "true");
    System.setProperty(PoliciesConstants.POLICIES_POLLING_INTERVAL, "30");
    try {
      assertTrue(PoliciesPropertiesUtils.doInjectTraits());
      assertEquals("30", PoliciesPropertiesUtils.getPoliciesPollingInterval());
    } finally {
      System.clearProperty(PoliciesConstants.POLICIES_INJECT_TRAITS);
      System.clearProperty(PoliciesConstants.POLICIES_POLLING_INTERVAL);
    }
  }
}
