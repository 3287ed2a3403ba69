package com.dorratra.util.extension;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.IValidationFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Loads the entry point classes of plugins through their extensions' class loaders. A plugin
 * whose class can't be loaded, has another version than the one asked for, or is not of the type
 * asked for, is reported and comes back as null, so its loader goes on with the other plugins.
 */
public final class ExtensionUtilities
{
	/** Asks for no particular plugin version. */
	public static final int kAnyVersion = -1;

	private ExtensionUtilities()
	{
	}

	/**
	 * @return the plugin's entry point class, or null where it can't be loaded
	 */
	public static Class loadEntryPointClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin)
	{
		return loadEntryPointClass(feedback, localizer, plugin, kAnyVersion, null, null);
	}

	/**
	 * @param expectedVersion the plugin version asked for, -1 for any
	 * @param expectedType the type the class must have, null for any
	 * @return the plugin's entry point class, or null where it can't be loaded or doesn't fit
	 */
	public static Class loadEntryPointClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin,
		int expectedVersion, Class expectedType)
	{
		return loadEntryPointClass(feedback, localizer, plugin, expectedVersion, expectedType, null);
	}

	/**
	 * @param expectedVersion the plugin version asked for, -1 for any
	 * @param expectedType the type the class must have, null for any
	 * @param validationFeedback also told why a class can't be loaded; may be null
	 * @return the plugin's entry point class, not yet initialized (its statics may ask for the agent, which
	 *         does not exist while the agent loads its plugins), or null where it can't be loaded or doesn't fit
	 * @throws UnsupportedClassVersionError where the class was built for a newer Java (callers
	 *         that can do without the plugin catch it)
	 */
	public static Class loadEntryPointClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin,
		int expectedVersion, Class expectedType, IValidationFeedbackChannel validationFeedback)
	{
		String className = plugin.IPlugin_getEntryPointClassName();
		if (expectedVersion != kAnyVersion && plugin.IPlugin_getVersion() != expectedVersion)
		{
			report(feedback, validationFeedback, "Plugin " + plugin.IPlugin_getName() + " of extension "
				+ extensionName(plugin) + " has version " + plugin.IPlugin_getVersion() + ", version "
				+ expectedVersion + " is expected", null);
			return null;
		}
		Class result;
		try
		{
			ClassLoader loader = plugin.IPlugin_getOwningExtension() == null ? null
				: plugin.IPlugin_getOwningExtension().IExtension_getClassLoader();
			if (loader == null)
			{
				loader = ExtensionUtilities.class.getClassLoader();
			}
			result = Class.forName(className, false, loader);
		}
		catch (UnsupportedClassVersionError e)
		{
			throw e;
		}
		catch (ClassNotFoundException e)
		{
			report(feedback, validationFeedback, "Class " + className + " of plugin " + plugin.IPlugin_getName()
				+ " of extension " + extensionName(plugin) + " cannot be found", e);
			return null;
		}
		catch (LinkageError e)
		{
			report(feedback, validationFeedback, "Class " + className + " of plugin " + plugin.IPlugin_getName()
				+ " of extension " + extensionName(plugin) + " cannot be loaded: " + e, e);
			return null;
		}
		if (expectedType != null && !expectedType.isAssignableFrom(result))
		{
			report(feedback, validationFeedback, "Class " + className + " of plugin " + plugin.IPlugin_getName()
				+ " of extension " + extensionName(plugin) + " is no " + expectedType.getName(), null);
			return null;
		}
		return result;
	}

	/**
	 * @param expectedVersion the plugin version asked for, -1 for any
	 * @param expectedType the type the class must have, null for any
	 * @return a new instance of the plugin's entry point class (made by its no-argument
	 *         constructor), or null where it can't be loaded, doesn't fit or can't be made
	 */
	public static Object createEntryPointClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin,
		int expectedVersion, Class expectedType)
	{
		Class entryPointClass = loadEntryPointClass(feedback, localizer, plugin, expectedVersion, expectedType, null);
		return entryPointClass == null ? null : instantiate(feedback, plugin, entryPointClass, new Class[0], new Object[0]);
	}

	/**
	 * @param expectedType the type the class must have, null for any
	 * @param parameterTypes the parameter types of the constructor to use
	 * @param arguments the arguments to give it
	 * @return a new instance of the plugin's entry point class (of any plugin version), made by
	 *         that constructor, or null where it can't be loaded, doesn't fit or can't be made
	 */
	public static Object createEntryPointClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin,
		Class expectedType, Class[] parameterTypes, Object[] arguments)
	{
		Class entryPointClass = loadEntryPointClass(feedback, localizer, plugin, kAnyVersion, expectedType, null);
		return entryPointClass == null ? null : instantiate(feedback, plugin, entryPointClass, parameterTypes, arguments);
	}

	private static Object instantiate(IModuleFeedbackChannel feedback, IPlugin plugin, Class entryPointClass,
		Class[] parameterTypes, Object[] arguments)
	{
		try
		{
			return entryPointClass.getConstructor(parameterTypes).newInstance(arguments);
		}
		catch (Exception | LinkageError e)
		{
			report(feedback, null, "Class " + entryPointClass.getName() + " of plugin " + plugin.IPlugin_getName()
				+ " of extension " + extensionName(plugin) + " cannot be instantiated: " + e, e);
			return null;
		}
	}

	private static String extensionName(IPlugin plugin)
	{
		return plugin.IPlugin_getOwningExtension() == null ? "?" : plugin.IPlugin_getOwningExtension().IExtension_getName();
	}

	private static void report(IModuleFeedbackChannel feedback, IValidationFeedbackChannel validationFeedback,
		String message, Throwable cause)
	{
		if (feedback != null)
		{
			feedback.error(message);
			if (cause != null)
			{
				feedback.debug(cause);
			}
		}
		if (validationFeedback != null)
		{
			if (cause != null)
			{
				validationFeedback.error(message, cause);
			}
			else
			{
				validationFeedback.error(message);
			}
		}
	}
}
