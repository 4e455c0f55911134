/*
 * Links this module's XML elements to the bean classes that Mule's Spring configuration loading
 * builds from them.
 */
package com.garletia.module.proxy.config;

import com.garletia.gateway.apikit.raml.RamlProxy;
import com.garletia.gateway.apikit.raml.RamlProxyConfiguration;

import org.mule.config.spring.handlers.AbstractMuleNamespaceHandler;
import org.mule.config.spring.parsers.generic.ChildDefinitionParser;
import org.mule.config.spring.parsers.generic.MuleOrphanDefinitionParser;

public class ProxyNamespaceHandler extends AbstractMuleNamespaceHandler
{

    @Override
    public void init()
    {
    	 // The raml element nests inside another element, and its RamlProxy bean is set as that
    	 // parent's messageProcessor.
    	 registerBeanDefinitionParser("raml", new ChildDefinitionParser( "messageProcessor", RamlProxy.class));
         // The raml-proxy-config element stands alone as a singleton bean that other elements can
         // refer to.
         registerBeanDefinitionParser("raml-proxy-config", new MuleOrphanDefinitionParser(RamlProxyConfiguration.class,true));

    }
}
