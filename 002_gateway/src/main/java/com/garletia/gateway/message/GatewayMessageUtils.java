package com.garletia.gateway.message;

import java.util.Collection;

import org.mule.util.CollectionUtils;
import org.mule.util.StringUtils;

public class GatewayMessageUtils {


    /**
     * Utility method that extract the first element from a X-Forwarded-* like header
     *
     * @param header is X-Forwarded-* like header. It can be a String with possible comma separated values or a collection of
     *               String. For those cases, it extract the first one if it exists, otherwise null.
     * @return the first element of the given header.
     */
    public static String extractFirstFromHeader(Object header) {
        String headerToReturn = null;
        if (header != null) {
            // Only a String or a Collection is read; any other type gives null.
            if (String.class.isAssignableFrom(header.getClass())) {
                headerToReturn = (String) header;
                if (headerToReturn != null && headerToReturn.contains(",")) {
                    headerToReturn = StringUtils.splitAndTrim(headerToReturn, ",")[0];
                }

            } else if (Collection.class.isAssignableFrom(header.getClass())) {
                Collection<?> forwardedForCollection = (Collection<?>) header;
                if (!CollectionUtils.isEmpty(forwardedForCollection)) {
                    Object firstOfCollection = forwardedForCollection.iterator().next();
                    // A first element that is not a String gives null, not its toString.
                    if (String.class.isAssignableFrom(firstOfCollection.getClass())) {
                        headerToReturn = (String) firstOfCollection;
                    }

                }
            }
        }
        return headerToReturn;
    }


}
