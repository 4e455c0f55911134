/*
 * Checks that extractIPAddress drops a port and IPv6 brackets but leaves host names as they are.
 * Also checks that isValidIPAddress accepts IPv4 and IPv6 literals and rejects a name and an
 * out-of-range octet.
 */
package com.garletia.module.ip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InetAddressUtilsTestCase
{

    @Test
    public void addressIsTakenFromHostAndOnlyLiteralsAreValid() {
        assertEquals("10.1.2.3", InetAddressUtils.extractIPAddress("10.1.2.3:8081"));
        assertEquals("::1", InetAddressUtils.extractIPAddress("[::1]:8081"));
        assertEquals("::1", InetAddressUtils.extractIPAddress("::1"));
        // A host name comes back unchanged; extraction does not check for an address.
        assertEquals("example.com", InetAddressUtils.extractIPAddress("example.com:80"));
        assertEquals("10.1.2.3", InetAddressUtils.extractIPAddress("10.1.2.3"));

        assertTrue(InetAddressUtils.isValidIPAddress("192.0.2.10"));
        assertTrue(InetAddressUtils.isValidIPAddress("::1"));
        assertFalse(InetAddressUtils.isValidIPAddress("localhost"));
        // An octet above 255 makes the literal invalid.
        assertFalse(InetAddressUtils.isValidIPAddress("192.0.2.256"));
    }
}
