/*
 * Checks each request against the RAML model that its RamlProxyConfiguration built. process cuts
 * the listener's base path off the request path, finds a matching resource depth first through
 * findResource and matches, then checks the method with declaresMethod. A request that passes goes
 * on through processNext; one that fails gets a plain-text status answer from refuse and goes no
 * further. The configuration must be initialised before the first request, because process reads
 * the model it builds.
 */
package com.garletia.gateway.apikit.raml;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.module.http.api.HttpConstants;
import org.mule.processor.AbstractInterceptingMessageProcessor;
import org.raml.model.ActionType;
import org.raml.model.Resource;

/**
 * Lets on only the requests that the proxied API's RAML describes: an undescribed path is answered 404, an
 * undeclared method 405.
 */
public class RamlProxy extends AbstractInterceptingMessageProcessor
{

    private RamlProxyConfiguration config;

    @Override
    public MuleEvent process(MuleEvent event) throws MuleException {
        MuleMessage message = event.getMessage();
        String listenerPath = message.getInboundProperty("http.listener.path");
        String path = ((String) message.getInboundProperty("http.request.path")).substring(StringUtils.removeEnd(listenerPath, "/*").length());
        String method = message.getInboundProperty("http.method");

        Resource resource = findResource(config.getApi().getResources(), path);
        if (resource == null) {
            return refuse(event, HttpConstants.HttpStatus.NOT_FOUND.getStatusCode(), "Resource not found: " + path);
        }
        if (!declaresMethod(resource, method)) {
            return refuse(event, HttpConstants.HttpStatus.METHOD_NOT_ALLOWED.getStatusCode(), "Method not allowed: " + method + " " + path);
        }
        return processNext(event);
    }

    /**
     * Searches depth first in the map's iteration order: a resource is tried before its children,
     * and the first match wins.
     */
    private Resource findResource(Map<String, Resource> resources, String path) {
        for (Resource resource : resources.values()) {
            if (matches(resource.getUri(), path)) {
                return resource;
            }
            Resource nested = findResource(resource.getResources(), path);
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }

    private boolean matches(String uri, String path) {
        String[] uriSegments = uri.split("/");
        // split drops trailing empty strings, so /greetings/ matches the same as /greetings, and
        // the bare path / gives no segments and matches nothing.
        String[] pathSegments = path.split("/");
        if (uriSegments.length != pathSegments.length) {
            return false;
        }
        for (int i = 0; i < uriSegments.length; i++) {
            // A {name} segment matches any non-empty segment. For example, /greetings/{id} against
            // /greetings/7 splits into three segments each: the leading empty strings are equal,
            // greetings is equal, and {id} takes 7.
            boolean uriParameter = uriSegments[i].startsWith("{") && uriSegments[i].endsWith("}") && !pathSegments[i].isEmpty();
            if (!uriParameter && !uriSegments[i].equals(pathSegments[i])) {
                return false;
            }
        }
        return true;
    }

    private boolean declaresMethod(Resource resource, String method) {
        for (ActionType actionType : resource.getActions().keySet()) {
            if (actionType.name().equalsIgnoreCase(method)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returning the event without calling processNext keeps the refused request from reaching the
     * rest of the flow.
     */
    private MuleEvent refuse(MuleEvent event, int status, String reason) {
        event.getMessage().setOutboundProperty("http.status", status);
        event.getMessage().setOutboundProperty("Content-Type", "text/plain");
        event.getMessage().setPayload(reason);
        return event;
    }

    public void setConfig(RamlProxyConfiguration config) {
        this.config = config;
    }
}
