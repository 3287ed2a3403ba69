package com.dorratra.introscope.extension;

/**
 * Told of each extension that the plug-in loader finds for an extension point.
 */
public interface IPluginLoaderCallback
{
	/**
	 * @param configurationElement the platform's configuration element of the extension
	 * @param elementInstance the object made from the element's "class" attribute
	 */
	public void onExtensionFound(Object configurationElement, Object elementInstance);
}
