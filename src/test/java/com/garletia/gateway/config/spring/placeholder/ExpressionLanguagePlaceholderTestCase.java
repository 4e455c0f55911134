/*
 * Builds a context from missing-key.xml twice. With the system property set, the default response
 * timeout comes from it; with the property cleared, the build fails on the unresolved expression.
 */
package com.garletia.gateway.config.spring.placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.junit.Test;
import org.mule.api.MuleContext;
import org.mule.config.spring.SpringXmlConfigurationBuilder;
import org.mule.context.DefaultMuleContextFactory;

public class ExpressionLanguagePlaceholderTestCase {

    @Test
    public void keyFromSystemPropertiesResolvesAndKeyFoundNowhereFailsTheStart() throws Exception {
        System.setProperty("gateway.test.timeout", "4321");
        try {
            // The property is set before the context is built, because a build without it fails.
            MuleContext muleContext = new DefaultMuleContextFactory().createMuleContext(new SpringXmlConfigurationBuilder("missing-key.xml"));
            assertEquals(4321, muleContext.getConfiguration().getDefaultResponseTimeout());
            muleContext.dispose();
        } finally {
            System.clearProperty("gateway.test.timeout");
        }

        try {
            new DefaultMuleContextFactory().createMuleContext(new SpringXmlConfigurationBuilder("missing-key.xml"));
            fail("Started without gateway.test.timeout");
        } catch (Exception e) {
            // The root cause, not the top exception, must quote the expression
            // p['gateway.test.timeout'].
            assertTrue(ExceptionUtils.getFullStackTrace(e), ExceptionUtils.getRootCause(e).getMessage().contains("p['gateway.test.timeout']"));
        }
    }
}
