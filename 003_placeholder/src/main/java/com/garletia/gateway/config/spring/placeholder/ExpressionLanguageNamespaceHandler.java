/*
 * Registers the parser for the property-placeholder XML element, so that configuration can declare
 * the expression-based placeholder configurer.
 */
package com.garletia.gateway.config.spring.placeholder;

import org.mule.config.spring.handlers.AbstractMuleNamespaceHandler;

public class ExpressionLanguageNamespaceHandler extends AbstractMuleNamespaceHandler {
    @Override
    public void init() {
        registerBeanDefinitionParser("property-placeholder", new ExpressionLanguagePropertyPlaceholderBeanDefinitionParser());
    }
}
