/*
 * Copies a message's inbound properties to its outbound properties and then, in the base
 * behaviour, adds X-Forwarded-For and x-forwarded-host headers. Some properties are never copied:
 * names starting with "MULE_", a fixed set of hop-specific headers, and any name or wildcard
 * listed in the invocation variable "_headersToIgnore". That variable is removed from the message
 * as it is read. After copying, process hands the lowercased ignore list to
 * extractXForwardedHeaders, which sets the forwarding headers only when neither the list nor the
 * propagation system property rules them out. The proxy address appended to X-Forwarded-For comes
 * from the Host header or from the local network interfaces, and it is stored in a static cache
 * shared by every instance and thread.
 */
package com.garletia.gateway.extension;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.garletia.module.endpoint.GatewayMessageSource;
import com.garletia.module.ip.InetAddressUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.transport.PropertyScope;
import org.mule.util.StringUtils;
import org.mule.util.WildcardAttributeEvaluator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ProxyHeadersProcessor implements MessageProcessor
{

    private static final String LOCALHOST = "localhost";
    private static final String LOCALHOST_IP = "127.0.0.1";
    private static final String BIND_ALL_INTERFACES = "0.0.0.0";
    public static final String HEADER_X_FORWARDED_HOST = "x-forwarded-host";

    private static final String REMOVE_HEADERS_VARIABLE_NAME = "_headersToIgnore";
    private static final int CACHE_MAX_SIZE_DEFAULT = 100_000;

    protected static Logger LOGGER = LoggerFactory.getLogger(ProxyHeadersProcessor.class);
    /**
     * Matched case-insensitively in isMarkedToDelete, so these inbound headers are never copied
     * outbound.
     */
    private static List<String> DEFAULT_PROPERTIES_TO_REMOVE = Arrays.asList("Host", "Content-Length", "Connection", "Transfer-Encoding", "Server");

    /**
     * Maps a Host value, or "listener_" plus the listener host, to the resolved proxy address,
     * keeping at most 100,000 entries.
     */
    protected static Cache<String, String> hostAddressCache = CacheBuilder.newBuilder().maximumSize(CACHE_MAX_SIZE_DEFAULT).build();

    /**
     * Stored in place of null because a Guava cache loader may not return null, so a failed lookup
     * is cached too.
     */
    protected static String NULL_HOST_ADDRESS = "NULL_HOST_ADDRESS";

    @Override
    public MuleEvent process(MuleEvent event) {

        MuleMessage message = event.getMessage();
        // Null when the message has no Host header.
        String messageHost = extractHost(message, "Host");

        // Removing the variable means later processors no longer see it; when it was never set,
        // the null becomes an empty list on the next line.
        List<String> wildcardsAndCandidatesToIgnore = (ArrayList<String>) message.removeProperty(REMOVE_HEADERS_VARIABLE_NAME, PropertyScope.INVOCATION);
        wildcardsAndCandidatesToIgnore = new ArrayList<>(setPropertiesToLowerCase(wildcardsAndCandidatesToIgnore));
        // Wildcard entries expand to the matching lowercased inbound names, while plain entries
        // pass through unchanged.
        List<String> headersToIgnore = wildcardsEvaluation(wildcardsAndCandidatesToIgnore, setPropertiesToLowerCase(message.getPropertyNames(PropertyScope.INBOUND)));

        Set<String> inboundProperties = message.getInboundPropertyNames();

        for (String inbound : inboundProperties) {
            // A property already set outbound is left as it is rather than overwritten by the
            // inbound value.
            if (message.getOutboundProperty(inbound) == null && !isMarkedToDelete(inbound, headersToIgnore)) {
                message.setOutboundProperty(inbound, message.getInboundProperty(inbound));
            }
        }

        // Receives the unexpanded candidate list so wildcards can be evaluated again against just
        // the two forwarding header names.
        extractXForwardedHeaders(event, message, messageHost, wildcardsAndCandidatesToIgnore);
        return event;
    }

    protected void extractXForwardedHeaders(MuleEvent event, MuleMessage message, String messageHost, List<String> wildcardCandidatesToIgnore) {
        Collection<String> xForwardedHeaders = new ArrayList<>();
        xForwardedHeaders.add(HEADER_X_FORWARDED_HOST);
        xForwardedHeaders.add("X-Forwarded-For".toLowerCase());

        List<String> xForwardedList = wildcardsEvaluation(wildcardCandidatesToIgnore, xForwardedHeaders);
        // For example, an ignore entry "x-forwarded-*" matches both names, so both flags become
        // false and neither header is set.
        boolean propagateForwardedForPolicy = !propertyExistsInList(xForwardedList, "X-Forwarded-For");
        boolean propagateForwardedHostPolicy = !propertyExistsInList(xForwardedList, HEADER_X_FORWARDED_HOST);

        // The headers are added only when both the per-message ignore list and this global switch
        // allow them.
        boolean propagateForwardedHeadersProperty = ProxyPropertiesHandler.getXForwardedHeadersPropagation();

        if (propagateForwardedForPolicy && propagateForwardedHeadersProperty) {
            extractXForwardedForHeader(event, message, messageHost);
        }
        if (propagateForwardedHostPolicy && propagateForwardedHeadersProperty) {
            extractXForwardedHostHeader(message);
        }
    }

    private Object extractXForwardedFor(MuleMessage message, String addressHost) {
        Object forwardedForProperty = null;

        if (message.getInboundProperty("X-Forwarded-For") == null) {
            forwardedForProperty = StringUtils.isBlank(addressHost) ? extractHost(message, "http.remote.address") : extractHost(message, "http.remote.address") + ", " + addressHost;

        } else if (List.class.isAssignableFrom(message.getInboundProperty("X-Forwarded-For").getClass())) {
            // Copies the list so the inbound property itself is not modified.
            List<String> xForwardedForList = Lists.newArrayList((List<String>) message.getInboundProperty("X-Forwarded-For"));
            if (!xForwardedForList.isEmpty()) {
                xForwardedForList.add(addressHost);
            } else {
                // An empty inbound list is treated like a missing header, so the client's remote
                // address is added first.
                if (StringUtils.isBlank(addressHost)) {
                    xForwardedForList.add(extractHost(message, "http.remote.address"));
                } else {
                    xForwardedForList.add(extractHost(message, "http.remote.address"));
                    xForwardedForList.add(addressHost);
                }
            }
            forwardedForProperty = xForwardedForList;
        } else {
            forwardedForProperty = StringUtils.isBlank(addressHost) ? message.getInboundProperty("X-Forwarded-For") : message.getInboundProperty("X-Forwarded-For") + ", " + addressHost;
        }
        return forwardedForProperty;

    }

    /**
     * Returns null when the header is absent; the cast assumes a String value.
     */
    protected String extractHost(MuleMessage message, String header) {
        String host = (String) message.getInboundProperty(header);
        if (host != null) {
            if (header.equalsIgnoreCase("http.remote.address") && host.contains("/")) {
                host = host.split("/")[1];
            }
            host = InetAddressUtils.extractIPAddress(host);
        }
        return host;

    }


    /**
     * A null candidate list yields an empty result. Plain names are added even when they appear
     * nowhere in affectedProperties.
     */
    protected List<String> wildcardsEvaluation(List<String> wildcardsCandidatesToIgnore, Collection<String> affectedProperties) {
        if (wildcardsCandidatesToIgnore == null) {
            return new ArrayList<>();
        }
        final List<String> headersMarkedToIgnore = new ArrayList<>();
        for (String property : wildcardsCandidatesToIgnore) {
            WildcardAttributeEvaluator wildcardAttributeEvaluator = new WildcardAttributeEvaluator(property);

            if (wildcardAttributeEvaluator.hasWildcards()) {
                wildcardAttributeEvaluator.processValues(affectedProperties, new WildcardAttributeEvaluator.MatchCallback() {
                    @Override
                    public void processMatch(String matchedValue) {
                        headersMarkedToIgnore.add(matchedValue);
                    }
                });
            } else {
                headersMarkedToIgnore.add(property);
            }
        }
        return headersMarkedToIgnore;
    }

    private boolean isMarkedToDelete(final String inboundProperty, List<String> headersToIgnore) {

        return inboundProperty.toLowerCase().startsWith("MULE_".toLowerCase()) ||
                CollectionUtils.exists(DEFAULT_PROPERTIES_TO_REMOVE, new Predicate() {
                    @Override
                    public boolean evaluate(Object property) {
                        return inboundProperty.equalsIgnoreCase((String) property);
                    }
                }) ||
                propertyExistsInList(headersToIgnore, inboundProperty);
    }

    /**
     * Case-insensitive linear scan, so the list must not be null; wildcardsEvaluation always
     * returns a list.
     */
    private boolean propertyExistsInList(List<String> propertiesList, String header) {
        for (String property : propertiesList) {
            if (property.equalsIgnoreCase(header)) {
                return true;
            }
        }
        return false;
    }

    protected void extractXForwardedForHeader(final MuleEvent event, MuleMessage message, final String messageHost) {

        String cachedFinalHost = null;
        String cacheKey = null;

        // A blank Host makes the listener's own host the cache key, so all Host-less requests on
        // one listener share one entry.
        if (!StringUtils.isBlank(messageHost)) {
            cacheKey = messageHost;
        } else {
            GatewayMessageSource sourceForEvent = GatewayMessageSource.findSourceForEvent(event);
            cacheKey = "listener_" + sourceForEvent.getSourceURI().getHost();
        }

        try {
            cachedFinalHost = hostAddressCache.get(cacheKey, new Callable<String>() {
                @Override
                public String call() throws Exception {

                    String hostAddress = null;
                    if ((StringUtils.isBlank(messageHost)) || (!InetAddressUtils.isValidIPAddress(messageHost) || messageHost.equals(LOCALHOST_IP) || messageHost.equals(BIND_ALL_INTERFACES))) {
                        GatewayMessageSource sourceForEvent = GatewayMessageSource.findSourceForEvent(event);
                        if (sourceForEvent != null && sourceForEvent.getSourceURI() != null) {
                            hostAddress = getIpFromSource(sourceForEvent.getSourceURI().getHost());
                        } else {
                            LOGGER.warn("Flow without message source");
                        }
                    } else {
                        hostAddress = messageHost;
                    }
                    // Caching the sentinel means a lookup that found nothing is not repeated for
                    // the same key.
                    return hostAddress == null ? NULL_HOST_ADDRESS : hostAddress;
                }
            });

        } catch (ExecutionException e) {
            // On a failed load, cachedFinalHost stays null and X-Forwarded-For is built without a
            // proxy address.
            LOGGER.warn("Error trying to get host address from Cache");

        }
        // The reference comparison works because the cache returns the same constant instance that
        // the loader stored.
        Object forwardedForProperty = extractXForwardedFor(message, cachedFinalHost == NULL_HOST_ADDRESS  ? null : cachedFinalHost);
        message.setOutboundProperty("X-Forwarded-For", forwardedForProperty);
    }

    protected void extractXForwardedHostHeader(MuleMessage message) {
        // The Host value is copied unchanged, and only when the client sent no x-forwarded-host.
        if (message.getInboundProperty(HEADER_X_FORWARDED_HOST) == null) {
            message.setOutboundProperty(HEADER_X_FORWARDED_HOST, message.getInboundProperty("Host"));
        }
    }

    private String getIpFromSource(String sourceHost) throws IOException {
        String proxyAddressIp = null;
        try {

            String interfaceAddress = getLocalInterfaceAddress();
            // A blank listener host skips interface enumeration and the reachability probes.
            if (StringUtils.isBlank(sourceHost)){
                return interfaceAddress;
            }

            Collection<InetAddress> addresses = getInetAddresses();
            for (InetAddress inetAddress : addresses) {
                // A 5 ms probe on each address makes a lookup grow with the number of addresses;
                // the cache means only the first request per key pays this cost.
                int timeout = 5;
                if (!inetAddress.isReachable(timeout)) {
                    continue;
                }
                if (inetAddress.getHostName() == null || inetAddress.getHostAddress() == null) {
                    continue;
                }

                // skipping loopback and wildcard addresses, they should never be taken into account.
                if (LOCALHOST.equals(inetAddress.getHostName()) || BIND_ALL_INTERFACES.equals(inetAddress.getHostAddress()) || LOCALHOST_IP.equals(inetAddress.getHostAddress())) {
                    continue;
                }

                if (sourceHost.equals(LOCALHOST) || sourceHost.equals(LOCALHOST_IP) || sourceHost.equals(BIND_ALL_INTERFACES) || inetAddress.getHostAddress().equals(sourceHost) ||
                        inetAddress.getHostName().equals(sourceHost) || interfaceAddress.equals(LOCALHOST_IP)) {
                    proxyAddressIp = inetAddress.getHostAddress();
                    break;
                }
            }

            if (proxyAddressIp == null) {
                proxyAddressIp = interfaceAddress;
            }


        } catch (SocketException | UnknownHostException e) {
            LOGGER.warn("The ip address of the proxy could not be resolved", e);
        }

        return proxyAddressIp;
    }

    protected String getLocalInterfaceAddress() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostAddress();
    }

    /**
     * Gathers every address of every interface, including loopback, which getIpFromSource then
     * filters out.
     */
    protected Collection<InetAddress> getInetAddresses() throws SocketException {
        Collection<InetAddress> inetAddresses = new ArrayList<>();
        Collection<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        for (NetworkInterface ni : networkInterfaces) {
            for (InetAddress inetAddress : Collections.list(ni.getInetAddresses())) {
                inetAddresses.add(inetAddress);
            }
        }

        return inetAddresses;
    }

    /**
     * Null gives an empty list; otherwise returns a new list and leaves the input untouched.
     */
    private Collection<String> setPropertiesToLowerCase(Collection<String> input) {
        if (input == null) {
            return new ArrayList<>();
        }
        List<String> output = new ArrayList<>();
        for (String property : input) {
            output.add(property.toLowerCase());
        }
        return output;
    }
}
