/*
 * Finds the HTTP listener that starts an event's flow and rebuilds the address it listens on as a
 * URI. findSourceForEvent wraps the listener, and getSourceURI reads the listener's config and
 * path again on each call.
 */
package com.garletia.module.endpoint;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang.StringUtils;
import org.mule.api.MuleEvent;
import org.mule.api.construct.Pipeline;
import org.mule.api.source.MessageSource;
import org.mule.module.http.api.listener.HttpListener;
import org.mule.module.http.api.listener.HttpListenerConfig;

public class GatewayMessageSource
{

    private final HttpListener listener;

    private GatewayMessageSource(HttpListener listener) {
        this.listener = listener;
    }

    /**
     * @return the HTTP listener that is the message source of the event's flow, null where the flow has none.
     */
    public static GatewayMessageSource findSourceForEvent(MuleEvent event) {
        // Only a Pipeline exposes a message source here; any other flow construct, or a source
        // that is not an HttpListener, gives null.
        if (event.getFlowConstruct() instanceof Pipeline) {
            MessageSource source = ((Pipeline) event.getFlowConstruct()).getMessageSource();
            if (source instanceof HttpListener) {
                return new GatewayMessageSource((HttpListener) source);
            }
        }
        return null;
    }

    public URI getSourceURI() {
        HttpListenerConfig config = listener.getConfig();
        try {
            return new URI(config.hasTlsConfig() ? "https" : "http", null, config.getHost(), config.getPort(), "/" + StringUtils.removeStart(listener.getPath(), "/"), null, null);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
