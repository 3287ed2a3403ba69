package com.dorratra.util.extension;

/**
 * Finds extensions, such as the extension jars of a directory.
 */
public interface IExtensionLocator
{
    /**
     * @return a proxy for every valid extension found; invalid ones are reported and left out
     */
    IExtensionProxy[] IExtensionLocator_locateExtensionProxies();
}
