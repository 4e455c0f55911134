/*
 * Reads the header propagation system property, which defaults to "true"; after trimming, any
 * value other than a case-insensitive "true", including blank, yields false.
 */
package com.garletia.gateway.extension;

import org.apache.commons.lang.StringUtils;

public class ProxyPropertiesHandler {

    private static String X_FORWARDED_HEADERS_PROPAGATION = "anypoint.platform.x_forwarded_headers_propagation";
    private static String DEFAULT_X_FORWARDED_HEADERS_PROPAGATION = "true";

    public static boolean getXForwardedHeadersPropagation() {
        return Boolean.valueOf(StringUtils.trimToNull(System.getProperty(X_FORWARDED_HEADERS_PROPAGATION, DEFAULT_X_FORWARDED_HEADERS_PROPAGATION)));
    }
}
