package com.dorratra.introscope.extension;

import java.lang.reflect.Method;

/**
 * Finds the extensions of an extension point in the OSGi platform's extension registry and makes
 * an object of each. The platform is reached by reflection, so the agent does not need it on its
 * class path; outside a running platform nothing is found.
 */
public final class PluginLoader
{
	private PluginLoader()
	{
	}

	/**
	 * @param extensionPointId the ID of the extension point
	 * @param callback told of each extension whose object could be made
	 */
	public static void loadPlugins(String extensionPointId, IPluginLoaderCallback callback)
	{
		if (!PlatformCheckUtil.getInstance().isOsgiEnvironment())
		{
			return;
		}
		Object[] elements;
		try
		{
			Class<?> platform = Class.forName(PlatformCheckUtil.kPlatformClassName, false, PluginLoader.class.getClassLoader());
			Object registry = platform.getMethod("getExtensionRegistry").invoke(null);
			Method getElements = registry.getClass().getMethod("getConfigurationElementsFor", String.class);
			elements = (Object[]) getElements.invoke(registry, extensionPointId);
		}
		catch (Exception e)
		{
			System.err.println("Unable to read the extensions of " + extensionPointId + ": " + e);
			return;
		}
		for (int i = 0; i < elements.length; i++)
		{
			Object element = elements[i];
			try
			{
				Method create = element.getClass().getMethod("createExecutableExtension", String.class);
				callback.onExtensionFound(element, create.invoke(element, "class"));
			}
			catch (Exception e)
			{
				System.err.println("Unable to create an extension of " + extensionPointId + ": " + e);
			}
		}
	}
}
