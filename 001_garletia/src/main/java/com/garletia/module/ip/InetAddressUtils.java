package com.garletia.module.ip;

import com.google.common.net.HostAndPort;
import com.google.common.net.InetAddresses;

public class InetAddressUtils
{

    /**
     * @param host a host with an optional port, such as "10.1.2.3:8081", "[::1]:8081", "::1" or "example.com:80".
     * @return the host without its port and brackets.
     */
    public static String extractIPAddress(String host) {
        // Host names pass through unchecked. Input HostAndPort cannot parse, such as an unclosed
        // bracket, throws IllegalArgumentException.
        return HostAndPort.fromString(host).getHostText();
    }

    /**
     * @return true only for an IPv4 or IPv6 literal; no name is resolved.
     */
    public static boolean isValidIPAddress(String address) {
        return InetAddresses.isInetAddress(address);
    }
}
