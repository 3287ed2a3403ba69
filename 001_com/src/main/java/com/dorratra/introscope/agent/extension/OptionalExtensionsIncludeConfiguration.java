package com.dorratra.introscope.agent.extension;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;

import java.util.HashSet;

/**
 * The include list is the union of bundles.load and the boot list. Changes after the first one
 * hand the previous and new unions to the manager.
 */
public class OptionalExtensionsIncludeConfiguration {

	private static IAgent fAgent;
	private static volatile HashSet<String> fOptionalExtensionsIncludeList = new HashSet<String>();
	private static volatile HashSet<String> fPrevOptionalExtensionsIncludeList = null;
	private static HashSet<String> fLoadList = null;
	private static HashSet<String> fBootLoadList = null;
	private static OptionalExtensionsManager fOptionalExtensionsManagerSingleton = null;

	public static void init(IAgent agent, OptionalExtensionsManager optionalExtensionsManagerSingleton) {

		fAgent = agent;
		fOptionalExtensionsManagerSingleton = optionalExtensionsManagerSingleton;
		// Hot reloading of bundles.load follows the manager's dynamic setting.
		initializeOptionalExtensionsIncludeList(fOptionalExtensionsManagerSingleton.isDynamic());
	}

	private static void initializeOptionalExtensionsIncludeList(boolean isHot) {

		ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();
		StringSetConfigurationProperty optionalExtensionsIncludeListHotProperty = new StringSetConfigurationProperty(
				"introscope.agent.extensions.bundles.load", new HashSet(), "List of extensions to be loaded", "", isHot,
				false, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getModule(), fAgent.IAgent_getStringLocalizer()) {
			// override to merge the load list with the boot load list
			@Override
			public void set(Object newValue) {
				setOptionalExtensionsIncludeList((HashSet) newValue);
			}
		};
		configManager.add(optionalExtensionsIncludeListHotProperty, true);
	}

	public static void setOptionalExtensionsIncludeList(HashSet<String> extensions) {

		// first set flag to indicate if first instantiation (always set
		// include list to what is currently in the config)
		boolean firstSet = false;
		if (fPrevOptionalExtensionsIncludeList == null) {
			firstSet = true;
		}
		
		// fetch the boot load list on first use
		if (fBootLoadList == null) {
			// The boot list is fetched once and reused. It must be set before the first call here,
			// or the initial empty set is kept.
			fBootLoadList = OptionalExtensionsBootLoadConfiguration.getExtensions();
		}

		fLoadList = extensions;
		
		// The first call only builds the union and does not start the manager. Previous and
		// current are then the same set. Example: load {a} with boot {b} gives {a,b}.
		if (firstSet) {
			// always set extensions.bundles.load
			fOptionalExtensionsIncludeList = new HashSet<String>(fLoadList);
			// also set the boot.load extensions
			fOptionalExtensionsIncludeList.addAll(fBootLoadList);
			fAgent.IAgent_getModuleFeedback().info("Extensions bundles Include List [first set]:" + fOptionalExtensionsIncludeList.toString());
			// remember this list as the previous one
			fPrevOptionalExtensionsIncludeList = fOptionalExtensionsIncludeList;		
		} else {
			// remember the previous include list
			fPrevOptionalExtensionsIncludeList = fOptionalExtensionsIncludeList;

			// always set extensions.bundles.load
			fOptionalExtensionsIncludeList = new HashSet<String>(fLoadList);
			// also set the boot.load extensions
			fOptionalExtensionsIncludeList.addAll(fBootLoadList);
			fAgent.IAgent_getModuleFeedback().info("Extensions bundles Include List [before change]:" + fPrevOptionalExtensionsIncludeList.toString());
			fAgent.IAgent_getModuleFeedback().info("Extensions bundles Include List [after change]:" + fOptionalExtensionsIncludeList.toString());
			
			// run the disabler or loader
			fOptionalExtensionsManagerSingleton.setListDirtyFlag(true);
			fOptionalExtensionsManagerSingleton.startExecutor();			
		}
	}

	// return the list as previously set(except on startup when set to full set)
	public static HashSet<String> getPrevIncludedExtensions() {
		return fPrevOptionalExtensionsIncludeList;
	}

	// get the union of the load and boot load sets
	public static HashSet<String> getIncludedExtensions() {
		return fOptionalExtensionsIncludeList;
	}

	// get latest list of extensions to load (without the boot.load ones)
	public static HashSet<String> getExtensions() {
		return fLoadList;
	}
}
