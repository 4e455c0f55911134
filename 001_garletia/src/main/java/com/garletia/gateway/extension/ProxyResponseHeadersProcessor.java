/*
 * Response-side processor that copies inbound properties outbound like its parent but never adds
 * X-Forwarded-For or x-forwarded-host.
 */
package com.garletia.gateway.extension;

import java.util.List;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;

public class ProxyResponseHeadersProcessor extends ProxyHeadersProcessor
{

    @Override
    protected void extractXForwardedHeaders(MuleEvent event, MuleMessage message, String messageHost, List<String> wildcardCandidatesToIgnore) {
        //No operation needed on this processor
    }
}
