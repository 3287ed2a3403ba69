package com.dorratra.util.extension;

/**
 * Hands the safety net service, once it has started, to the extensions that write into their
 * bundle's properties file. The extensions and the service are loaded by different class loaders,
 * so they meet here.
 */
public final class SafetyNetServiceBroker
{
	private static volatile ISafetyNetServiceCallback sCallback;

	private SafetyNetServiceBroker()
	{
	}

	/**
	 * Called by the safety net service when it starts.
	 */
	public static void setCallback(ISafetyNetServiceCallback callback)
	{
		sCallback = callback;
	}

	/**
	 * Writes the property into the bundle's properties file through the service.
	 * 
	 * @return false when the service has not started, so nothing was written
	 */
	public static boolean writeToBundlePropertiesFile(String property, String value)
	{
		ISafetyNetServiceCallback callback = sCallback;
		if (callback == null)
		{
			return false;
		}
		callback.writeToBundlePropertiesFile(property, value);
		return true;
	}
}
