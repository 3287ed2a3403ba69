package com.dorratra.util.extension;

/**
 * The locator of a place that has no extensions (such as an extension directory that is
 * missing): it finds none.
 */
public class NullExtensionLocator implements IExtensionLocator
{
	private static final IExtensionProxy[] kNoProxies = new IExtensionProxy[0];

	public IExtensionProxy[] IExtensionLocator_locateExtensionProxies()
	{
		return kNoProxies;
	}
}
