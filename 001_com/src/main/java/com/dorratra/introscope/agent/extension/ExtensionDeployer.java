/*
 * Supplies an extension manifest for a profile name and SDK hint.
 */
package com.dorratra.introscope.agent.extension;

public interface ExtensionDeployer
{
	public ExtensionManifest getExtensionManifest (
			String 	profileName,
			boolean	sdkHint);
}
