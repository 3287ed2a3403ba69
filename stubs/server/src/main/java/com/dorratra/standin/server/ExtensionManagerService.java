/*
 * The server's stand-in: the central extension manager of the server (not in this repo), from which a console
 * loads the extensions and plug-ins deployed on the server. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.server.beans.extension.ICentralizedExtensionManager;
import com.dorratra.introscope.util.PluginData;
import com.dorratra.util.extension.IExtension;

import java.io.FileNotFoundException;

/**
 * No extension or plug-in is deployed on the stand-in: the lists are empty, and a plug-in asked for by name is not
 * there.
 */
final class ExtensionManagerService implements ICentralizedExtensionManager {

	public IExtension[] getWorkstationExtensions() {
		return new IExtension[0];
	}

	public PluginData[] getWorkstationPluginsList() {
		return new PluginData[0];
	}

	public byte[] getPlugin(String name) throws FileNotFoundException {
		throw new FileNotFoundException("No plug-in " + name + " is deployed on the server stand-in");
	}
}
