/*
 * Resolves Spring placeholders written as ![expression] by evaluating each one as an MVEL
 * expression, with the supplied properties bound under the variables properties and p.
 * setMuleContext must run first, because it builds and initialises the language that every
 * resolution path uses. A proxy around the Properties makes lookups of missing keys fail instead
 * of returning null. Depending on the Spring system-properties mode, system properties are tried
 * before or after the supplied properties.
 */
package com.garletia.gateway.config.spring.placeholder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.el.ExpressionLanguage;
import org.mule.api.el.ExpressionLanguageContext;
import org.mule.api.el.ExpressionLanguageExtension;
import org.mule.api.expression.ExpressionRuntimeException;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.lifecycle.LifecycleUtils;
import org.mule.el.mvel.MVELExpressionLanguage;
import org.mule.mvel2.PropertyAccessException;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class ExpressionLanguagePlaceholderConfigurer extends PropertyPlaceholderConfigurer implements MuleContextAware {

    /**
     * Set only in setMuleContext, and every resolve method dereferences it, so it stays null until
     * then.
     */
    private ExpressionLanguage el;

    public ExpressionLanguagePlaceholderConfigurer() {
        setPlaceholderPrefix("![");
        setPlaceholderSuffix("]");
        // A null nullValue turns off Spring's mapping of a marker string to null, so only an
        // expression's own result can be null.
        setNullValue(null);
    }

    @SuppressWarnings({ "unchecked" })
    protected String resolvePlaceholder(String placeholder, Properties props, int systemPropertiesMode) {
        try {
            String propVal = null;
            // In override mode, an expression that resolves against system properties wins over
            // the supplied properties.
            if (systemPropertiesMode == SYSTEM_PROPERTIES_MODE_OVERRIDE) {
                propVal = resolveSystemProperty(placeholder);
            }
            if (propVal == null) {
                // For example, ![p['db.port']] with db.port=8080 in props yields "8080". A
                // non-String result fails this cast with a ClassCastException, which is not caught
                // here.
                propVal = (String) this.el.evaluate(placeholder, createVariableMap(createPropertiesProxy(props)));
            }
            if (propVal == null && systemPropertiesMode == SYSTEM_PROPERTIES_MODE_FALLBACK) {
                propVal = resolveSystemProperty(placeholder);
            }
            return propVal;
        } catch (ExpressionRuntimeException ere) {
            return systemPropertiesMode == SYSTEM_PROPERTIES_MODE_FALLBACK ? resolveSystemProperty(placeholder) : null;
        }
    }

    protected String resolveSystemProperty(String placeholder) {
        try {
            // Evaluates the same expression with System.getProperties bound as both properties and
            // p.
            return (String) this.el.evaluate(placeholder, createVariableMap(createPropertiesProxy(System.getProperties())));
        }
        catch (Throwable ex) {
            if (this.logger.isDebugEnabled()) {
                this.logger.debug("Could not access system properties. " + ex);
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked" })
    private Map<String, Object> createVariableMap(Map newProps)
    {
        // A fresh map is built for each evaluation. Both names point at the same proxy, so
        // ![properties['x']] and ![p['x']] read the same value.
        Map<String, Object> propertyMap = new HashMap<String, Object>();
        propertyMap.put("properties", newProps);
        propertyMap.put("p", newProps);
        return propertyMap;
    }

    // Wraps the properties so that looking up a missing key fails instead of yielding null
    @SuppressWarnings({"unchecked" })
    private Map createPropertiesProxy(final Properties props) {
        return (Map) Proxy.newProxyInstance(Properties.class.getClassLoader(), new Class[]{Map.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("get"))
                        {
                            // Properties.get ignores the defaults chain, so a key present only in
                            // defaults counts as missing here.
                            Object value = props.get(args[0]);
                            if (value != null)
                            {
                                return value;
                            }
                            else
                            {
                                throw new PropertyAccessException("Property " + args[0] + " not found", null, 0);
                            }
                        }
                        else if (method.getName().equals("getProperty"))
                        {
                            Object value = props.getProperty((String) args[0]);
                            if (value != null)
                            {
                                return value;
                            }
                            else
                            {
                                throw new PropertyAccessException("Property " + args[0] + " not found", null, 0);
                            }
                        }
                        else
                        {
                            // Every other Map method is forwarded unchanged to the wrapped
                            // Properties.
                            return method.invoke(props, args);
                        }
                    }
                });
    }

    protected String resolvePlaceholder(String placeholder, Properties props) {
        // Evaluates the bare expression with no variables bound, so props is not consulted.
        return (String) this.el.evaluate(placeholder);
    }

    @Override
    public void setMuleContext(MuleContext muleContext)
    {
        // A new language is built on each call, replacing any earlier one.
        this.el = new GatewayMVELExpressionLanguage(muleContext);
        
        try
        {
            LifecycleUtils.initialiseIfNeeded(this.el, muleContext);
        }
        catch (Exception e)
        {
            // Initialisation failures surface as unchecked exceptions, since this setter cannot
            // throw checked ones.
            throw new RuntimeException(e);
        }
    }

    private class GatewayMVELExpressionLanguage extends MVELExpressionLanguage
    {
        public GatewayMVELExpressionLanguage(MuleContext muleContext) {
            super(muleContext);
        }

        @Override
        public void initialise() throws InitialisationException {
            super.initialise();
            try {
                String[] extensions = {"com.garletia.modules.wsdl.WSDLExpressionLanguageExtension", "com.garletia.modules.raml.RAMLExpressionLanguageExtension"};
                this.configureExtensions(extensions);
            } catch (ClassNotFoundException e) {
                 ExpressionLanguagePlaceholderConfigurer.this.logger.warn("Zombies ahead, unless you're running a test..." + "Class not found " + e.getMessage());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        
        private void configureExtensions(String[] extensions) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
            for (String extension : extensions) {
                // Each class needs an accessible no-argument constructor and must also implement
                // MuleContextAware, or the instantiation or the cast below fails.
                ExpressionLanguageExtension elExtension = (ExpressionLanguageExtension) Class.forName(extension).newInstance();
                ((MuleContextAware) elExtension).setMuleContext(this.muleContext);
                elExtension.configureContext((ExpressionLanguageContext) this.globalContext);
            }
        }

        public Map<String, String> getAliases() {
            // Returns a new map on each call, holding one entry that maps its key to itself.
            Map<String, String> mockAliases = new HashMap<String, String>();
            mockAliases.put("mock-alias", "mock-alias");
            return mockAliases;
        }
        
    }

}
