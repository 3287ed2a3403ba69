/*
 * Reads client connection settings from an IndexedProperties set and builds a
 * ServerInstanceLocator from them. Both constructors store the server id, the default-values flag
 * and the feedback channel, then call initializeServerInstanceLocator. That method resolves the
 * enabled channel, then that channel's socket factory, then host and port. It then builds the
 * locator and finally applies the optional local address, buffer sizes and try-IP flag. Every key
 * it reads except kTryIPAddrProperty goes through appendServerIdToPropertyKey, so a non-empty
 * server id selects per-server keys. The static setters write keys in the form read back for the
 * empty server id.
 */
package com.dorratra.isengard.api;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.postofficehub.link.net.DefaultSocketFactory;
import com.dorratra.isengard.postofficehub.link.net.ISocketFactory;
import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ServerInstanceLocatorPropertiesParser
{
	public static final String				kDefaultServerHostName = "localhost";
	public static final int					kDefaultServerPort = 5001;
	public static final String				kDefaultLocalHostName = "localhost";
	/**
	 * Used when defaults are on and no local port is configured, so setLocalPort then receives 0.
	 */
	public static final int					kDefaultLocalPort = 0;
	public static final String				kDefaultSocketFactory = DefaultSocketFactory.class.getName();
	public static final Class<DefaultSocketFactory> kDefaultSocketFactoryClass = DefaultSocketFactory.class;
	
	/**
	 * Names the channel whose factory is used; the factory class name is then read under
	 * kSocketFactoryPropertyPrefix, adjusted for the server id, together with that channel name.
	 * setSocketFactoryProperty writes exactly this pair for the empty server id.
	 */
	public static final String				kEnabledCommunicationChannelProperty = "client.enabled.channel";
	public static final String				kSocketFactoryPropertyPrefix = "client.socketfactory.";
	public static final String				kServerHostNameProperty = "transport.tcp.host";
	public static final String				kServerPortProperty = "transport.tcp.port";
	public static final String				kSocketLocalHostNameProperty = "transport.tcp.local.ipaddress";
	public static final String				kSocketLocalPortProperty = "transport.tcp.local.port";
	public static final String				kSocketSendBufferSizeProperty = "transport.tcp.writeBufferSize";
	public static final String				kSocketReceiveBufferSizeProperty = "transport.tcp.readBufferSize";
	/**
	 * The TLS keys below come in a plain form and a prefix form ending in '.'. None is read in
	 * this class, but they stay in the properties passed to the locator through
	 * setSocketCreationProperties.
	 */
	public static final String 				kSocketCipherSuitesProperty = "transport.tcp.ciphersuites";
	public static final String 				kSocketCipherSuitesPropertyPrefix = "transport.tcp.ciphersuites.";	
	public static final String 				kSocketProtocolsProperty = "transport.tcp.protocols";
	public static final String 				kSocketProtocolsPropertyPrefix = "transport.tcp.protocols.";		
	public static final String 				kSocketTruststoreProperty = "transport.tcp.truststore";
	public static final String 				kSocketTruststorePropertyPrefix = "transport.tcp.truststore.";		
	public static final String 				kSocketTrustPasswordProperty = "transport.tcp.trustpassword";
	public static final String 				kSocketTrustPasswordPropertyPrefix = "transport.tcp.trustpassword.";		
	public static final String 				kSocketKeystoreProperty = "transport.tcp.keystore";
	public static final String 				kSocketKeystorePropertyPrefix = "transport.tcp.keystore.";		
	public static final String 				kSocketKeyPasswordProperty = "transport.tcp.keypassword";		
	public static final String 				kSocketKeyPasswordPropertyPrefix = "transport.tcp.keypassword.";		            
	public static final String 				kSocketTlsHostnameValidationProperty = "transport.tcp.tls.validateHostname";  
	public static final String 				kSocketTlsHostnameValidationPropertyPrefix = "transport.tcp.tls.validateHostname."; 
	/**
	 * All FIPS keys share this prefix, which ends in '.', so appendServerIdToPropertyKey would
	 * treat it as a prefix key and put the server id before the final dot.
	 */
	public static final String              FIPS_CONFIG_PREFIX = "transport.https.fips.";
	public static final String              FIPS_THIRD_PARTY_API_PROP = FIPS_CONFIG_PREFIX + "third.party.api";
	public static final String              SECURE_RANDOM_ALGORITHM_PROP = FIPS_CONFIG_PREFIX + "secure.random.algorithm";
	public static final String              SECURE_RANDOM_PROVIDER_PROP = FIPS_CONFIG_PREFIX + "secure.random.provider";  
	public static final String              SSL_CONTEXT_PROTOCOL_PROP = FIPS_CONFIG_PREFIX + "ssl.context.protocol";
	public static final String              SSL_CONTEXT_PROVIDER_PROP = FIPS_CONFIG_PREFIX + "ssl.context.provider";
	public static final String              TRUST_MANAGER_FACTORY_ALGORITHM_PROP = FIPS_CONFIG_PREFIX + "trust.manager.factory.algorithm";
	public static final String              TRUST_MANAGER_FACTORY_PROVIDER_PROP = FIPS_CONFIG_PREFIX + "trust.manager.factory.provider";
	public static final String              KEY_MANAGER_FACTORY_ALGORITHM_PROP = FIPS_CONFIG_PREFIX + "key.manager.factory.algoritm" ;
	public static final String              KEY_MANAGER_FACTORY_PROVIDER_PROP = FIPS_CONFIG_PREFIX + "key.manager.factory.provider"; 
	/**
	 * Separator checked by appendServerIdToPropertyKey: with server id "s1",
	 * "client.socketfactory." becomes "client.socketfactory.s1." while "transport.tcp.port"
	 * becomes "transport.tcp.port.s1".
	 */
	public static final String              FIPS_CONFIG_SERVER_PREFIX = ".";

	public static final String				kProxyHostProperty = "transport.http.proxy.host";
	public static final String				kProxyPortProperty = "transport.http.proxy.port";
	public static final String				kProxyUserNameProperty = "transport.http.proxy.username";
	public static final String				kProxyPasswordProperty = "transport.http.proxy.password";
	public static final String				kProxyRealmProperty = "transport.http.proxy.realm";
	public static final String				kTryIPAddrProperty = "transport.http.tryIPAddr";
	/**
	 * Written into the caller's properties only while initializeSocketFactory runs, so it is
	 * present during factory construction; the finally block removes it again, also on failure.
	 */
	public static final String				kServerIdProperty = "client.current.serverId";
	
	/**
	 * Marks the default server: appendServerIdToPropertyKey returns keys unchanged for it. Only
	 * the first constructor assigns it.
	 */
	private static final String				kDefaultServerId = "";
	
	private static final String				kReconnectChannel = "auto_reconnect";
	
	private ServerInstanceLocator					fServerInstanceLocator;
	private String									fServerId;
	private boolean									fUseDefaultValues;
	/**
	 * Copy of the classes given to the second constructor, searched by fully qualified name before
	 * Class.forName; null when the first constructor is used.
	 */
	private List<Class<? extends ISocketFactory>>	fSocketFactoryClasses;
	private IModuleFeedbackChannel					fFeedbackChannel;
	
	
	/**
	 * Create a new ServerInstanceLocator instance containing the parsing
	 * results for the default server from the provided properties.
	 * 
	 * @param 			properties			Properties containing server settings
	 * @param			useDefaultValues	If true, defaults will be used for 
	 * 										settings not provided in the
	 *                                      properties.
	 * @param			socketFactoryClasses	Not used by this constructor.
	 * @throws			IsengardException	If an error occurs parsing the
	 *                                      properties.
	 */

	public ServerInstanceLocatorPropertiesParser(IndexedProperties properties,
		boolean useDefaultValues,
		List					socketFactoryClasses,
		IModuleFeedbackChannel				feedback
		)
	throws IsengardException
	{
		// Check arguments
		CheckParameter.notNull("Properties", properties);
		CheckParameter.notNull("Feedback Channel", feedback);

		// These fields must be set before initializeServerInstanceLocator runs, since every lookup
		// reads the server id, the defaults flag or the feedback channel. The socketFactoryClasses
		// argument is ignored here, so fSocketFactoryClasses stays null and any configured class
		// name is loaded with Class.forName.
		fFeedbackChannel = feedback;
		fServerId = kDefaultServerId;
		fUseDefaultValues = useDefaultValues;
		fServerInstanceLocator = initializeServerInstanceLocator(properties);
	}
	
	/**
	 * Create a new ServerInstanceLocator instance containing the parsing results
	 * for the specific server from the provided properties.
	 * 
	 * @param 			properties			Properties containing server settings
	 * @param			useDefaultValues	If true, defaults will be used for settings
	 * 				 						not provided in the properties.
	 * @param			serverId			String identifying the server to get the
	 * 										locator for.
	 * @param			socketFactoryClasses	List of socket factory classes to
	 *                                          match first, using package and
	 *                                          class name.  Classes not found
	 *                                          in the list are loaded by name.
	 * @throws			IsengardException	If an error occurs parsing the
	 *                                      properties.
	 */

	public ServerInstanceLocatorPropertiesParser(IndexedProperties properties,
		boolean			  	  useDefaultValues,
		String				  serverId,
		List<Class<? extends ISocketFactory>>	  socketFactoryClasses,
		IModuleFeedbackChannel				  feedback
		)
	throws IsengardException
	{
		// Check arguments
		CheckParameter.notNull("Properties", properties);
		CheckParameter.notNull("Feedback Channel", feedback);
		CheckParameter.notEmptyString("Server Id", serverId);

		fFeedbackChannel = feedback;
		fServerId = serverId;
		fUseDefaultValues = useDefaultValues;
		// A shallow copy, so later changes to the caller's list do not affect factory lookup.
		fSocketFactoryClasses =
			(socketFactoryClasses == null ? null : new ArrayList<Class<? extends ISocketFactory>>(socketFactoryClasses));
		fServerInstanceLocator = initializeServerInstanceLocator(properties);
	}
	
	public ServerInstanceLocator getServerInstanceLocator()
	{
		return fServerInstanceLocator;
	}
	
	public static void setServerHostNameProperty(IndexedProperties properties, String value)
	{
		CheckParameter.notNull("Properties", properties);
		CheckParameter.notNull("Server Host Name", value);

		properties.put(kServerHostNameProperty, value);
	}
	
	/**
	 * Stored as a decimal string, e.g. 5001 becomes "5001", which initializeServerPort parses
	 * back.
	 */
	public static void setServerPortProperty(IndexedProperties properties, int value)
	{
		CheckParameter.notNull("Properties", properties);
		
		properties.put(kServerPortProperty, String.valueOf(value));
	}
	
	public static void setSocketFactoryProperty(IndexedProperties properties, String value)
	{
		CheckParameter.notNull("Properties", properties);
		CheckParameter.notNull("Socket Factory Class Name", value);

		// Both keys are needed: the first selects the auto_reconnect channel and the second gives
		// that channel's factory class, so a parser for the default server picks up this class.
		properties.put(kEnabledCommunicationChannelProperty, kReconnectChannel);
		properties.put(kSocketFactoryPropertyPrefix + kReconnectChannel, value);
	}
	
	/**
	 * Builds the locator in a fixed order: enabled channel, socket factory for that channel, host
	 * name, port, then the locator itself, whose constructor failures are wrapped in
	 * IsengardException. The optional local host, local port, buffer sizes and try-IP flag are
	 * applied afterwards through setters.
	 */
	private ServerInstanceLocator initializeServerInstanceLocator(IndexedProperties properties) throws IsengardException
	{
		String enabledChannel = initializeEnabledChannel(properties);
		
		ISocketFactory factory = initializeSocketFactory(properties, enabledChannel);
		
		String hostName = initializeServerHostName(properties);
		// Must follow factory creation, because with defaults on and no port key the factory's own
		// port is used.
		int port = initializeServerPort(properties, factory);
		ServerInstanceLocator locator = null;
		try
		{
			locator = new ServerInstanceLocator(hostName, port, factory);
		}
		catch(Exception e)
		{
			throw new IsengardException("Failed to create server instance locator.", e);
		}
	
		// Give the locator the properties so it can create sockets using them.
		locator.setSocketCreationProperties(properties);
		
		initializeSocketLocalHostName(properties, locator);
		initializeSocketLocalPort(properties, locator);
		initializeSocketSendBufferSize(properties, locator);
		initializeSocketReceiveBufferSize(properties, locator);
		initializeTryIPAddressFlag(properties, locator);
		
		return locator;
	}
	
	private String initializeEnabledChannel(Properties properties) throws IsengardException
	{
		String propertyKey = appendServerIdToPropertyKey(kEnabledCommunicationChannelProperty);
		
		String enabledChannel = StringUtils.trim(properties.getProperty(propertyKey));
		
		// A missing channel throws only when defaults are off; with defaults on, null is returned
		// and passed to initializeSocketFactory as the channel.
		if(enabledChannel == null)
		{
			if(!usingDefaultValues())
			{
			    throw new IsengardException("Invalid value for '" + propertyKey + "' property: " + enabledChannel);
			}
		}
		
		return enabledChannel;
	}

	private String initializeServerHostName(Properties properties) throws IsengardException
	{
		String propertyKey = appendServerIdToPropertyKey(kServerHostNameProperty);
		
		String serverHostName = StringUtils.trim(properties.getProperty(propertyKey));

		// A missing host throws when defaults are off and otherwise falls back to
		// kDefaultServerHostName.
		if(serverHostName == null)
		{
			if(!usingDefaultValues())
			{
			    throw new IsengardException("Invalid value for '" + propertyKey + "' property: " + serverHostName);
			}
			else
			{
				serverHostName = kDefaultServerHostName;
			}
		}
			
		return serverHostName;
	}
	
	private int initializeServerPort(Properties properties, ISocketFactory factory) throws IsengardException
	{
		int port = 0;
		String propertyKey = appendServerIdToPropertyKey(kServerPortProperty);
		
		String serverPort = StringUtils.trim(properties.getProperty(propertyKey));
		
		// Only the missing-with-defaults case skips parsing. A missing value with defaults off
		// reaches Integer.parseInt(null), which throws NumberFormatException. So that case and a
		// non-numeric value such as "50x1" both end in an IsengardException naming the key.
		if(serverPort ==  null && usingDefaultValues())
		{
			port = factory.getPort();
		}
		else
		{
			try
			{
				port = Integer.parseInt(serverPort);
			}
			catch(Exception e)
			{
				throw new IsengardException("Invalid value for '" + propertyKey + "' property: " + serverPort, e);
			}
		}

		return port;
	}
	
	private ISocketFactory initializeSocketFactory(IndexedProperties properties, String channel) throws IsengardException
	{
		new IndexedProperties((Map) properties);
		ISocketFactory factory = null;
		
		if (fFeedbackChannel.isDebugEnabled())
		{
			fFeedbackChannel.debug("Creating socket factory for " + channel);
		}
		
		// With server id "s1" the prefix becomes "client.socketfactory.s1."; the error message
		// below reports the key as this prefix followed by the channel.
		String propertyKey = appendServerIdToPropertyKey(kSocketFactoryPropertyPrefix);
		String factoryClassName = StringUtils.trim(properties.getNamedProperty(propertyKey, channel));
		
		try
		{
			// Set inside the try so the finally block always removes it, even if class lookup or
			// construction fails.
			properties.setProperty(kServerIdProperty, getServerId());
			Class<? extends ISocketFactory> factoryClass = getSocketFactoryClass(factoryClassName);
			
			// getSocketFactoryClass returns null only when no class name is configured and
			// defaults are off. Throwing here sends that case into the same IsengardException as a
			// class that cannot be loaded.
			if(factoryClass == null)
			{
				throw new ClassNotFoundException(factoryClassName);
			}
			
			// The caller's properties, now holding the server id key, are handed to the factory
			// constructor.
			factory = SocketFactoryUtils.createSocketFactory(factoryClass, properties, fFeedbackChannel);
		}
		catch(Exception e)
		{
			fFeedbackChannel.debug("Failed to create socket factory.", e);
			throw new IsengardException("Exception creating socket factory for '" + propertyKey + channel + "' property: " + factoryClassName + ": " + e.getMessage(), e);
		}
		finally
		{
			// Remove the temporary server id property.
			properties.remove(kServerIdProperty);
		}

		return factory;
	}
	
	/**
	 * A null name gives DefaultSocketFactory when defaults are on and null otherwise. A given name
	 * is first matched by exact fully qualified name against fSocketFactoryClasses, then loaded
	 * with Class.forName, which throws ClassNotFoundException if no such class exists.
	 */
	private Class<? extends ISocketFactory> getSocketFactoryClass(String factoryClassName) throws ClassNotFoundException
	{
		Class<? extends ISocketFactory> factoryClass = null;
		if(factoryClassName == null)
		{
			if(usingDefaultValues())
			{
				factoryClass = kDefaultSocketFactoryClass;
			}
		}
		else
		{
			if(fSocketFactoryClasses != null)
			{
				// Look for a match in the provided socket factory classes first.
				for(Class<? extends ISocketFactory> socketFactoryClass : fSocketFactoryClasses)
				{
					// Match is on the fully qualified name, e.g.
					// "com.dorratra.isengard.postofficehub.link.net.DefaultSocketFactory".
					if(socketFactoryClass.getName().equals(factoryClassName))
					{
						factoryClass = socketFactoryClass;
						break;
					}
				}
			}
			if(factoryClass == null)
			{
				// No match in the list, so load the class by name.
				factoryClass = (Class<? extends ISocketFactory>) Class.forName(factoryClassName);
			}
		}
		
		return factoryClass;
	}
	
	private void initializeSocketLocalHostName(Properties properties, ServerInstanceLocator locator) throws IsengardException
	{
		String propertyKey = appendServerIdToPropertyKey(kSocketLocalHostNameProperty);
		
		String hostName = StringUtils.trim(properties.getProperty(propertyKey));
		
		// When the key is missing and defaults are off, nothing is set and the locator keeps
		// whatever value it already has.
		if(hostName == null)
		{
			if(usingDefaultValues())
			{
				locator.setLocalHostName(kDefaultLocalHostName);
			}
		}
		else
		{
			// Any exception from setLocalHostName is reported as an invalid value for this key.
			try
			{
				locator.setLocalHostName(hostName);
			}
			catch(Exception e)
			{
				throw new IsengardException("Invalid value for '" + propertyKey + "' property: " + hostName, e);
			}
		}
	}
	
	private void initializeSocketLocalPort(Properties properties, ServerInstanceLocator locator) throws IsengardException
	{
		String propertyKey = appendServerIdToPropertyKey(kSocketLocalPortProperty);
		
		String localPort = StringUtils.trim(properties.getProperty(propertyKey));
		// Same pattern as the local host name: a missing key gives 0 when defaults are on and
		// leaves the locator alone when they are off. A non-numeric value, or one rejected by
		// setLocalPort, throws IsengardException.
		if(localPort == null)
		{
			if(usingDefaultValues())
			{
				locator.setLocalPort(kDefaultLocalPort);
			}
		}
		else
		{
			try
			{
				locator.setLocalPort(Integer.parseInt(localPort));
			}
			catch(Exception e)
			{
				throw new IsengardException("Invalid value for '" + propertyKey + "' property: " + localPort, e);
			}
		}
	}
	
	private void initializeSocketSendBufferSize(Properties properties, ServerInstanceLocator locator) throws IsengardException
	{
		String propertyKey = appendServerIdToPropertyKey(kSocketSendBufferSizeProperty);
		
		String bufferSize = StringUtils.trim(properties.getProperty(propertyKey));
		// Buffer sizes have no default: the locator only changes when the key is present, and a
		// value such as "64k" fails parseInt and throws IsengardException.
		if(bufferSize != null)
		{
			try
			{
				locator.setSocketSendBufferSize(Integer.parseInt(bufferSize));
			}
			catch(Exception e)
			{
				throw new IsengardException("Invalid value for '" + propertyKey + "' property: " + bufferSize, e);
			}
		}
	}
	
	private void initializeSocketReceiveBufferSize(Properties properties, ServerInstanceLocator locator) throws IsengardException
	{
		String propertyKey = appendServerIdToPropertyKey(kSocketReceiveBufferSizeProperty);
		
		String bufferSize = StringUtils.trim(properties.getProperty(propertyKey));
		// Same rule as the send buffer size.
		if(bufferSize != null)
		{
			try
			{
				locator.setSocketReceiveBufferSize(Integer.parseInt(bufferSize));
			}
			catch(Exception e)
			{
				throw new IsengardException("Invalid value for '" + propertyKey + "' property: " + bufferSize, e);
			}
		}
	}

	private void initializeTryIPAddressFlag(IndexedProperties properties, ServerInstanceLocator locator)
	{
		// Unlike the other keys read here, this one is not adjusted for the server id, so one
		// setting applies to every server; an absent key means false.
		String propertyKey = kTryIPAddrProperty;

		boolean tryIPAddress = properties.getBooleanProperty(propertyKey, false);
		locator.setTryIPAddressFlag(tryIPAddress);
	}
	
	private String getServerId()
	{
		return fServerId;
	}
	
	private boolean usingDefaultValues()
	{
		return fUseDefaultValues;
	}
	
	private String appendServerIdToPropertyKey(String propertyKey)
	{
		String propertyKeyWithServerId = null;
		
		// The empty default id leaves the key unchanged. Any other id is appended, and for prefix
		// keys it goes before the trailing '.' so names can still be joined after it.
		if(getServerId().equals(kDefaultServerId))
		{
			// If the serverId is the defaultServerId, just return the property key passed in.
			propertyKeyWithServerId = propertyKey;
		}
		else if(propertyKey.endsWith(FIPS_CONFIG_SERVER_PREFIX))
		{	// Prefix keys keep their trailing "." after the server id.
			propertyKeyWithServerId = propertyKey + getServerId() + FIPS_CONFIG_SERVER_PREFIX;
		}
		else
		{
			propertyKeyWithServerId = propertyKey + "." + getServerId();
		}
		
		return propertyKeyWithServerId;
	}
}
