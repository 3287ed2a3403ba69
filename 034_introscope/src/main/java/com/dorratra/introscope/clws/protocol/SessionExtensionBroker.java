/*
 * Extension broker over a fixed array of extensions supplied at construction, which also finalizes
 * their class loader dependencies against this class's loader.
 */
package com.dorratra.introscope.clws.protocol;

import com.dorratra.util.extension.ExtensionBroker;
import com.dorratra.util.extension.IExtension;
import com.dorratra.util.extension.IExtensionBroker;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.extension.KExtensionConstants;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class SessionExtensionBroker implements IExtensionBroker {

	public SessionExtensionBroker(IModuleFeedbackChannel feedback, IExtension[] lstExtensions) {
		fExtensions = lstExtensions;
		ExtensionBroker.finalizeClassLoaderDependencies(feedback, lstExtensions, this.getClass().getClassLoader());
	}
	
	/**
	 * Ignores the type filter and returns the internal array itself, not a copy.
	 */
	public IExtension[] IExtensionBroker_getFilteredExtensionList(String type) {
		return fExtensions;
	}

	/**
	 * Only the plugin type filter is passed on to each extension; the managed object filter is not
	 * used. Plugins are concatenated in extension order, and when none are found the shared
	 * zero-length array is returned, because toArray returns the given array when the list fits in
	 * it.
	 */
	public IPlugin[] IExtensionBroker_getFilteredPluginList(String managedObjectFilter, String pluginTypeFilter) {
		List pluginList = new Vector();
	
		for (int i=0; i< fExtensions.length; i++) {
			IPlugin[] plugins = fExtensions[i].IExtension_getFilteredPluginList(pluginTypeFilter);
			
			if (plugins.length > 0)
				pluginList.addAll( Arrays.asList( plugins ) );
		}
		
		return (IPlugin[]) pluginList.toArray( KExtensionConstants.kZeroLengthPluginArray );
	}

	private IExtension[] fExtensions;
}
