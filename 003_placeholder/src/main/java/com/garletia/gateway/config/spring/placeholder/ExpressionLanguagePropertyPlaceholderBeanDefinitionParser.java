/*
 * Turns a custom XML element into a bean definition of ExpressionLanguagePlaceholderConfigurer,
 * passing the element's location attribute as its locations.
 */
package com.garletia.gateway.config.spring.placeholder;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

public class ExpressionLanguagePropertyPlaceholderBeanDefinitionParser extends AbstractSingleBeanDefinitionParser {

    @Override
    protected Class<?> getBeanClass(Element element) {
        return ExpressionLanguagePlaceholderConfigurer.class;
    }

    @Override
    protected void doParse(Element element, BeanDefinitionBuilder builder) {
        // Splits at commas without trimming: a.properties,b.properties gives two locations.
        builder.addPropertyValue("locations", StringUtils.commaDelimitedListToStringArray(element.getAttribute("location")));
    }

    @Override
    protected boolean shouldGenerateId() {
        // A generated id lets the element be written without one.
        return true;
    }
}
