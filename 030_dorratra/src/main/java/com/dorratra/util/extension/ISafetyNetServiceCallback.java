package com.dorratra.util.extension;

/**
 * The safety net service as the extensions reach it through {@link SafetyNetServiceBroker}: it
 * writes properties into the bundle's properties file.
 */
public interface ISafetyNetServiceCallback
{
	/**
	 * Sets the property in the bundle's properties file, adding it when it is not there.
	 */
	public void writeToBundlePropertiesFile(String property, String value);
}
