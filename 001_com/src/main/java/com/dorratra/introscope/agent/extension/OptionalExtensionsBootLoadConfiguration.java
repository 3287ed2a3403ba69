/*
 * Tracks the boot-load extension set named by the "introscope.agent.extensions.bundles.boot.load"
 * property. init stores the agent and registers a string-set property whose set override routes
 * each new value to setExtensionsList, which keeps the first value as the boot list and every
 * value as the current list. init must run before any set, because the first call logs through
 * fAgent.
 */
package com.dorratra.introscope.agent.extension;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;

import java.util.HashSet;

public class OptionalExtensionsBootLoadConfiguration {

	private static IAgent fAgent;

	/**
	 * Fixed after the first set; OptionalExtensionsIncludeConfiguration reads it through
	 * getExtensions to merge boot extensions into its include list.
	 */
	private static volatile HashSet<String> fOptionalExtensionsBootLoadList = new HashSet<String>();
	private static volatile HashSet<String> fCurrentList = new HashSet<String>();
	private static boolean initialized = false;

	public static void init(IAgent agent) {

		fAgent = agent;
		initialize();
	}

	private static void initialize() {

		ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();
		StringSetConfigurationProperty optionalExtensionsBootLoadListProperty = new StringSetConfigurationProperty(
				"introscope.agent.extensions.bundles.boot.load", new HashSet(), "List of extensions to be loaded at boot",
				"", true, false, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getModule(),
				fAgent.IAgent_getStringLocalizer()) {
			// override to capture list in two ways
			@Override
			public void set(Object newValue) {
				// Relies on the property delivering a HashSet; any other type fails the cast.
				setExtensionsList((HashSet) newValue);
			}
		};
		configManager.add(optionalExtensionsBootLoadListProperty, true);
	}

	public static void setExtensionsList(HashSet<String> extensions) {
		if (!initialized) {
			// save initial set always
			fOptionalExtensionsBootLoadList = extensions;
			initialized = true;
			fAgent.IAgent_getModuleFeedback().info("Extensions Boot Load List:" + fOptionalExtensionsBootLoadList.toString());
		}
		// set the current list of bootload extensions
		fCurrentList = extensions;
	}

	public static HashSet<String> getExtensions() {
		return fOptionalExtensionsBootLoadList;
	}

	public static HashSet<String> getCurrentExtensions() {
		return fCurrentList;
	}
}
