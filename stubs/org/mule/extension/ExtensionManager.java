/*
 * Stand-in for org.mule.extension.ExtensionManager of mule-extensions-api, which Maven Central does not serve.
 * Mule 3.9.0's Spring registry loads this interface by name when it starts; nothing here calls a member of it.
 * On the classpath of the tests and of the example's start only, not in the three parts.
 */
package org.mule.extension;

public interface ExtensionManager
{

}
