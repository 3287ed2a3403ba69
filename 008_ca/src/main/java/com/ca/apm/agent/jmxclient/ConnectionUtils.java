/*
 * Opens a JMX connection from a connection description. It adds RMI SSL socket factories, JVM-wide
 * SSL store system properties and decrypted credentials to the connector environment, then
 * connects. A host:port ending in ":0" returns null instead of a connector. Store settings are
 * written to system properties only when none is set yet, so the first connection that sets them
 * fixes them for every later connection in the process.
 */
package com.ca.apm.agent.jmxclient;

import com.ca.apm.agent.jmxclient.api.JmxConnectionInfo;
import com.ca.apm.agent.jmxclient.api.SSLSettings;
import com.dorratra.introscope.agent.trace.intelligent.Logger;
import com.dorratra.util.properties.PropertiesUtils;

import java.io.IOException;
import java.util.HashMap;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;

/**
 * Utility that provides functionality for getting and closing JMX connections.
 *
 */
public class ConnectionUtils
{
	private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

	public static JMXConnector getJmxServerConnector(JmxConnectionInfo connInfo) throws IOException
	{
		// A port of 0 is treated as a local setting; callers receive null and must handle it.
		if (connInfo.getHostPort().endsWith(":0"))
		{
			Logger.logInfoMessage("Found local setting: " + connInfo.getHostPort());
			return null;
		}

		final JMXServiceURL serviceURL = new JMXServiceURL(connInfo.getUrl());
		final HashMap<String, Object> env = new HashMap<>();
		// Either flag triggers the store setup. The same factory is then registered for RMI client
		// sockets when SSL is enabled, and for the registry lookup when the registry is secure.
		final boolean useSecureChannel = connInfo.isSslEnabled() || connInfo.isRegistrySecure();

		if (useSecureChannel)
		{
			final SSLSettings settings = connInfo.getSslSettings();
			final SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();

			setSystemPropertyIfValid("javax.net.ssl.trustStore", settings.getTrustStore());
			setSystemPropertyIfValid("javax.net.ssl.trustStorePassword",
					PropertiesUtils.decryptPassword(settings.getTrustStorePassword()));
			setSystemPropertyIfValid("javax.net.ssl.keyStore", settings.getKeyStore());
			setSystemPropertyIfValid("javax.net.ssl.keyStorePassword",
					PropertiesUtils.decryptPassword(settings.getKeyStorePassword()));

			if (connInfo.isSslEnabled())
			{
				env.put("jmx.remote.rmi.client.socket.factory", csf);
			}
			if (connInfo.isRegistrySecure())
			{
				env.put("com.sun.jndi.rmi.factory.socket", csf);
			}
		}

		// Credentials are added only when both name and password pass Utils.isNonEmpty; the
		// password is decrypted and sent in the standard {user, password} array.
		if (Utils.isNonEmpty(connInfo.getAuthUserName(), connInfo.getAuthPassword()))
		{
			final String[] credentials = new String[]{
					connInfo.getAuthUserName(), PropertiesUtils.decryptPassword(connInfo.getAuthPassword())
			};
			env.put("jmx.remote.credentials", credentials);
		}
		return JMXConnectorFactory.connect(serviceURL, env);
	}

	/**
	 * An IOException from close is logged at debug level and not rethrown.
	 */
	public static void closeJmxServerConnector(JMXConnector connector) {
		LOGGER.logDebugMessage("Closing JMX Connector: " + connector);
		try {
			connector.close();
		} catch (IOException e) {
			LOGGER.logDebugMessage("Exception while closing JMX Connector: " + connector, e);
		}
	}




	/**
	 * Never overwrites a value that is already present, whether set by the JVM command line or by
	 * an earlier connection.
	 */
	private static void setSystemProperty(String key, String newValue)
	{
		final String existing = System.getProperty(key);
		if (existing == null)
		{
			System.setProperty(key, newValue);
		}
	}

	private static void setSystemPropertyIfNotNull(String key, String newValue)
	{
		if (newValue != null)
		{
			setSystemProperty(key, newValue);
		}
	}

	private static void setSystemPropertyIfValid(String key, String newValue)
	{
		if (Utils.isNonEmpty(newValue))
		{
			setSystemProperty(key, newValue);
		}
	}

}
