/*
 * Request-side processor that uses the inherited copying and forwarding-header logic unchanged.
 */
package com.garletia.gateway.extension;

public class ProxyRequestHeadersProcessor extends ProxyHeadersProcessor {

}
