/*
 * Starts one Mule context from example/gateway.xml and stubs/api.xml for the whole class, then
 * talks raw HTTP/1.1 to port 8081 over a socket. The API's reply body lists the request line and
 * the lowercased headers it received, so the tests read from it what the gateway forwarded. The
 * tests share the running context, so any test that sets a system property clears it again.
 */
package com.garletia.gateway;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.api.MuleContext;
import org.mule.config.spring.SpringXmlConfigurationBuilder;
import org.mule.context.DefaultMuleContextFactory;

/**
 * The example gateway started from its own config with the API stand-in, as the README starts it.
 */
public class GatewayExampleTestCase
{

    /**
     * Sent as the Host header. The tests expect its host to be appended last to x-forwarded-for,
     * and its host and port to be passed on as x-forwarded-host.
     */
    private static final String GATEWAY_HOST = "Host: 192.0.2.10:8081";
    private static MuleContext muleContext;

    @BeforeClass
    public static void startGateway() throws Exception {
        muleContext = new DefaultMuleContextFactory().createMuleContext(new SpringXmlConfigurationBuilder("example/gateway.xml,stubs/api.xml"));
        muleContext.start();
    }

    @AfterClass
    public static void stopGateway() {
        muleContext.dispose();
    }

    @Test
    public void requestHeadersReachTheApiWithoutHopByHopAndIgnoredHeaders() throws Exception {
        // Expects the /api prefix to be cut with the query kept, X-Mine to pass, forwarding
        // headers to be added, Host to name the API, and the other headers sent to stay behind.
        String received = body(send("GET", "/api/greetings?name=ann", GATEWAY_HOST, "X-Mine: yes", "X-Secret: s", "X-Internal-Trace: t",
                                    "MULE_CORRELATION_ID: 1"));

        assertTrue(received, received.startsWith("GET /greetings?name=ann\n"));
        assertTrue(received, received.contains("x-mine: yes\n"));
        assertTrue(received, received.contains("x-forwarded-for: 127.0.0.1, 192.0.2.10\n"));
        assertTrue(received, received.contains("x-forwarded-host: 192.0.2.10:8081\n"));
        assertTrue(received, received.contains("host: 127.0.0.1:8082\n"));
        assertFalse(received, received.contains("close"));
        assertFalse(received, received.contains("x-secret"));
        assertFalse(received, received.contains("x-internal-trace"));
        assertFalse(received, received.toLowerCase().contains("mule_correlation_id"));
    }

    @Test
    public void incomingForwardedForIsKeptFirst() throws Exception {
        // An incoming X-Forwarded-For keeps its value first with the gateway's host after it, and
        // an incoming X-Forwarded-Host passes on unchanged.
        String received = body(send("GET", "/api/greetings", GATEWAY_HOST, "X-Forwarded-For: 203.0.113.5", "X-Forwarded-Host: shop.example"));

        assertTrue(received, received.contains("x-forwarded-for: 203.0.113.5, 192.0.2.10\n"));
        assertTrue(received, received.contains("x-forwarded-host: shop.example\n"));
    }

    @Test
    public void forwardedHeadersAreNotAddedWhenPropagationIsOff() throws Exception {
        // Set after the context has started, so the test expects the setting to be read per
        // request; the finally block restores the default for later tests.
        System.setProperty("anypoint.platform.x_forwarded_headers_propagation", "false");
        try {
            String received = body(send("GET", "/api/greetings", GATEWAY_HOST));
            assertTrue(received, received.startsWith("GET /greetings\n"));
            assertFalse(received, received.contains("x-forwarded"));
        } finally {
            System.clearProperty("anypoint.platform.x_forwarded_headers_propagation");
        }
    }

    @Test
    public void responseStatusAndHeadersOfTheApiReachTheClient() throws Exception {
        // Content-Length 0 declares an empty POST body.
        String response = send("POST", "/api/greetings", GATEWAY_HOST, "Content-Length: 0");
        // The head ends at the first blank line and is lowercased so that header names compare
        // regardless of case.
        String head = response.substring(0, response.indexOf("\r\n\r\n")).toLowerCase();

        assertTrue(response, response.startsWith("HTTP/1.1 201"));
        assertTrue(response, head.contains("x-api-stub: answered"));
        assertFalse(response, head.contains("x-forwarded"));
        assertTrue(response, body(response).startsWith("POST /greetings\n"));
    }

    @Test
    public void ramlProxyLetsOnlyDescribedRequestsThrough() throws Exception {
        // A described path and method pass with 200; an undescribed path gets 404 and an
        // undeclared method gets 405 from RamlProxy.
        assertTrue(send("GET", "/api/greetings", GATEWAY_HOST).startsWith("HTTP/1.1 200"));
        assertRefused(send("GET", "/api/farewells", GATEWAY_HOST), 404);
        assertRefused(send("PATCH", "/api/greetings", GATEWAY_HOST), 405);
    }

    @Test
    public void ramlResourcesMatchNestedResourcesAndUriParameters() throws Exception {
        // /greetings/7 must reach the API through a URI parameter of a nested resource, with
        // DELETE allowed there but not on /greetings. /greetings/7/replies and /api/ must get 404,
        // the latter because / splits into no segments.
        assertTrue(body(send("GET", "/api/greetings/7", GATEWAY_HOST)).startsWith("GET /greetings/7\n"));
        assertTrue(body(send("DELETE", "/api/greetings/7", GATEWAY_HOST)).startsWith("DELETE /greetings/7\n"));
        assertRefused(send("DELETE", "/api/greetings", GATEWAY_HOST), 405);
        assertRefused(send("GET", "/api/greetings/7/replies", GATEWAY_HOST), 404);
        assertRefused(send("GET", "/api/", GATEWAY_HOST), 404);
    }

    @Test
    public void missingRamlStopsTheStart() {
        try {
            // Whether building or starting the context fails, the exception message must name the
            // RAML location given in missing-raml.xml.
            new DefaultMuleContextFactory().createMuleContext(new SpringXmlConfigurationBuilder("missing-raml.xml")).start();
            fail("Started without its RAML");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("example/missing.raml"));
        }
    }

    /**
     * No x-api-stub anywhere in the response shows that the API was never reached.
     */
    private void assertRefused(String response, int status) {
        assertTrue(response, response.startsWith("HTTP/1.1 " + status));
        assertFalse(response, response.contains("x-api-stub"));
    }

    private String send(String method, String path, String... headers) throws IOException {
        // Connection: close makes the server close after one response, so reading the stream to
        // its end returns exactly that response.
        StringBuilder request = new StringBuilder(method + " " + path + " HTTP/1.1\r\nConnection: close\r\n");
        for (String header : headers) {
            request.append(header).append("\r\n");
        }
        try (Socket socket = new Socket("127.0.0.1", 8081)) {
            socket.getOutputStream().write(request.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            return IOUtils.toString(socket.getInputStream(), StandardCharsets.UTF_8);
        }
    }

    private String body(String response) {
        // +4 skips the CRLF pair that ends the head. The result keeps the trailing chunk
        // terminators, so the tests match only with startsWith and contains.
        String body = response.substring(response.indexOf("\r\n\r\n") + 4);
        // the stand-in answers chunked: one chunk after its size line
        return body.substring(body.indexOf("\r\n") + 2);
    }
}
