/*
 * Finds and registers event noticer classes supplied by agent plugins of the "eventnoticer" type,
 * then serves noticer instances by name through the inherited lookup. Each noticer must implement
 * IEventNoticer and offer a constructor taking an IAgent, which getConstructorParameters fills
 * with the agent. All plugins are scanned once, in the constructor. A plugin whose entry class
 * comes back null is skipped, and a duplicate or invalid one is reported and skipped, so one bad
 * plugin does not stop the rest.
 */
package com.dorratra.introscope.agent.event;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.DuplicateDynamicClassException;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.extension.InstantiableDynamicClassLookup;
import com.dorratra.introscope.agent.extension.InvalidDynamicClassException;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

final class EventNoticerLoader
	extends InstantiableDynamicClassLookup
{
	private final static String kEventNoticerPluginType = "eventnoticer";

	/**
	 * Plugin version passed to ExtensionUtilities.loadEntryPointClass when each entry class is
	 * loaded.
	 */
	private final static int kCurrentEventNoticerPluginVersion = 1;

	/**
	 * Must stay in step with getConstructorParameters, because the lookup checks each class for a
	 * constructor with exactly these parameter types.
	 */
	private final static Class [] 	kEventNoticerConstructorParameterTypes =
		new Class [] {IAgent.class};

	public EventNoticerLoader (
											IAgent 		agent)
	{
		super (
				agent,
				IEventNoticer.class,
				kEventNoticerConstructorParameterTypes);

		// Runs after super so that getAgent, used to reach the extension administrator, is already
		// set.
		loadEventNoticerPlugins ();
	}

	protected Object[] getConstructorParameters (
												 IAgent 		agent)
	{
		Object [] parameters = new Object [] {agent};

		return parameters;
	}

	public IEventNoticer loadEventNoticer (
			String 	noticerName)
	{
		return (IEventNoticer) load (
				noticerName);
	}

	private void loadEventNoticerPlugins ()
	{
		ExtensionAdministrator extAdmin =
				getAgent ().IAgent_getExtensionAdministrator ();

		Assertion.wilyAssert (extAdmin != null);

		IPlugin [] plugins =
				extAdmin.getAgentPluginsByType (
						kEventNoticerPluginType);

		for (int i = 0; i < plugins.length; ++i)
		{
			loadEventNoticerPlugin (
					plugins [i]);
		}
	}

	private void loadEventNoticerPlugin (IPlugin plugin)
	{
		Class eventNoticerClass =
				ExtensionUtilities.loadEntryPointClass (
						getModuleFeedback (),
						getStringLocalizer (),
						plugin,
						kCurrentEventNoticerPluginVersion,
						IEventNoticer.class);

		// A null class means the entry point was not loaded, and the plugin is skipped without
		// registering.
		if (eventNoticerClass != null)
		{
			IStringLocalizer eventNoticerLocalizer =
				plugin.IPlugin_getOwningExtension ().IExtension_getStringLocalizer (getStringLocalizer ());

			try
			{
				// The class's fully qualified name becomes the key that loadEventNoticer later
				// uses to find this noticer.
				register (
							plugin,
							eventNoticerClass.getName (),
							eventNoticerClass,
							eventNoticerLocalizer);


				getModuleFeedback ().verbose (
													getStringLocalizer ().IStringLocalizer_getFormattedLocalizedString (
													"Agent_Event_Noticer_Plugin_Registered_Message",
													plugin.IPlugin_getOwningExtension ().IExtension_getName (),
													plugin.IPlugin_getName ()));
			}
			catch (DuplicateDynamicClassException ddce)
			{
				getModuleFeedback ().error (
													getStringLocalizer ().IStringLocalizer_getFormattedLocalizedString (
													"Agent_Event_Noticer_Plugin_Duplicate_Message",
													plugin.IPlugin_getOwningExtension ().IExtension_getSource (),
													plugin.IPlugin_getOwningExtension ().IExtension_getName (),
													plugin.IPlugin_getName ()));

				getModuleFeedback ().verbose (ddce);
			}
			catch (InvalidDynamicClassException idce)
			{
				getModuleFeedback ().error (
													getStringLocalizer ().IStringLocalizer_getFormattedLocalizedString (
													"Agent_Event_Noticer_Plugin_Invalid_Message",
													plugin.IPlugin_getOwningExtension ().IExtension_getSource (),
													plugin.IPlugin_getOwningExtension ().IExtension_getName (),
													plugin.IPlugin_getName ()));

				getModuleFeedback ().verbose (idce);
			}
		}
	}
}
