/*
 * Builds the failover policy an agent uses to connect to its Enterprise Managers. Each constructor
 * translates the agent's configuration into transport-level keys through a MultiPropertyKeyAdapter
 * and keeps the result as fIsengardProperties. Both the newer agentManager.* short keys and the
 * older introscope.agent.enterprisemanager.* keys are translated, once per connection identifier.
 * getIsengardFailoverPolicy later reads the connection order from those translated properties,
 * parses one ServerInstanceLocator per identifier and wraps them in a
 * RoundRobinServerFailoverPolicy. When there is no order, or no entry parses, it falls back to a
 * single default locator. Reconnect and failback timings are read from the untranslated
 * properties, and every decision is reported on the feedback channel.
 */
package com.dorratra.introscope.agent.enterprise;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.IServerFailoverPolicy;
import com.dorratra.introscope.agent.connection.failover.RoundRobinServerFailoverPolicy;
import com.dorratra.introscope.agent.server.property.ServerHostProperty;
import com.dorratra.introscope.agent.server.property.ServerPortProperty;
import com.dorratra.introscope.agent.server.property.ServerSocketFactoryProperty;
import com.dorratra.introscope.agent.server.property.ServerUrlCompositeProperty;
import com.dorratra.introscope.agent.server.property.ServerUrlProperty;
import com.dorratra.introscope.agent.util.AgentConnectionOrderParser;
import com.dorratra.introscope.extensions.agent.socketfactory.SocketFactoryAdministrator;
import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.api.ServerInstanceLocatorPropertiesParser;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.EnvironmentPropertiesHandler;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.MultiPropertyKeyAdapter;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/*****************************************
 * Helper class that builds the various failover policies.
 *****************************************/
class FailoverPolicyFactory
{
  //This is the time that the agent waits in retry cycles until it tries to connect to all agents once again
  private static final int kPauseBetweenEMConnectionCyclesInMillis = 10*1000;
  
  /**
   * Separator for connection-order lists: "EM1, EM2" is split and trimmed into ["EM1", "EM2"]
   * before each identifier is used as a key suffix.
   */
  private static final String kListSeparator = ",";
  
  /**
   * Untranslated agent properties; the reconnect delay, failback interval and read timeout are
   * read from here, not from the translated set.
   */
  private IndexedProperties fProperties;
  /**
   * Adapter output built once by translateToIsengardProperties in the constructor; every locator
   * parser and the connection-order lookup read from this set.
   */
  private IndexedProperties fIsengardProperties;
  private IStringLocalizer fLocalizer;
  private IModuleFeedbackChannel fFeedback;
  /**
   * Module tag attached to every feedback message this factory emits about connection setup.
   */
  private Module fIsengardModule;
  /**
   * Socket factory classes handed to each per-identifier locator parser; stays an empty list when
   * the three-argument constructor is used.
   */
  private List fSocketFactoryClasses = new ArrayList();

  /**
   * Property key under which addAgentHomeProperty stores the canonical path of the directory
   * holding the agent's configuration file.
   */
  private static final String fSSLStorePath = "introscope.ssl.storepath";
  
  /**
   * Pulls properties, localizer and feedback channel from the agent and delegates to the
   * four-argument constructor, so socket factories and the store path are also set up.
   */
  public FailoverPolicyFactory(IAgent agent)
  {
    this(agent.IAgent_getIndexedProperties(),
        agent.IAgent_getStringLocalizer(),
        agent.IAgent_getModuleFeedback(), agent);
  }
  
  /**
   * Variant without an agent: no socket factory classes are loaded and no store path property is
   * added.
   */
  public FailoverPolicyFactory(IndexedProperties properties,
                               IStringLocalizer localizer,
                               IModuleFeedbackChannel feedback)
  {
    fProperties = properties;
    // The feedback channel must be assigned before translateToIsengardProperties runs, because
    // translation logs through getFeedbackChannel and fFeedback.
    fFeedback = feedback;
    fIsengardModule = new Module("Isengard");
    fIsengardProperties = translateToIsengardProperties(properties);
    fLocalizer = localizer;
  }
  
  public FailoverPolicyFactory(IndexedProperties properties,
                               IStringLocalizer localizer,
                               IModuleFeedbackChannel feedback, IAgent agent)
  {
    fProperties = properties;
    // Adds the store path property before translation, so it is already in the properties when the
    // adapter copies them.
    addAgentHomeProperty(properties, agent);
    fIsengardModule = new Module("Isengard");
    fFeedback = feedback;
    // Socket factory classes are collected here once and reused by every
    // addNextFailoverServerLocator call.
    SocketFactoryAdministrator socketFactoryAdministrator = new SocketFactoryAdministrator(agent);
    fSocketFactoryClasses = socketFactoryAdministrator.getSocketFactoryClasses();
    // Translation happens after fFeedback is set, since it writes info and debug messages through
    // that channel.
    fIsengardProperties = translateToIsengardProperties(properties);
    fLocalizer = localizer;
  }
  
  /**
   * Derives the store path from the location of the agent's configuration resource. The property
   * is written to the agent's own indexed properties, which is the same object as the properties
   * argument when the single-argument constructor is used.
   */
  private void addAgentHomeProperty(IndexedProperties properties, IAgent agent)
  {
    ExtendedFile sslStore = null;
    IResource resource = agent.IAgent_getConfigurationResource();
    Assertion.wilyAssert(agent != null);
    // Only a file-backed configuration resource has a parent directory; with any other resource,
    // or none, no property is added.
    if (resource != null && resource.IResource_isFileResource())
    {
      // For a configuration file at /opt/agent/core/config/IntroscopeAgent.profile, the parent
      // /opt/agent/core/config becomes the store directory.
      sslStore = new ExtendedFile(new File(resource.IResource_getLocation()).getParent());
      String sslStorePath = null;
      try
      {
        // If canonicalization throws IOException, sslStorePath stays null and that null is still
        // passed to addIndexedProperty below.
        sslStorePath = sslStore.getCanonicalPath();
      }
      catch (IOException e)
      {
      }
      agent.IAgent_getIndexedProperties().addIndexedProperty(fSSLStorePath, sslStorePath);
    }
  }

  /**
   * Entry point for callers. It turns the translated connection order into a round-robin policy
   * and throws only what the default-policy path or the policy constructor throws. Per-identifier
   * parse failures are logged and skipped, not thrown.
   */
  public IServerFailoverPolicy getIsengardFailoverPolicy()
    throws Exception
  {
    // Read from the translated properties, which carry the order that buildAgentConnectionOrder
    // may have derived from agentManager URL keys.
    String connectionOrder = getIsengardProperties().getProperty("introscope.agent.enterprisemanager.connectionorder");
    if (connectionOrder == null)
    {
      getFeedbackChannel().info(fIsengardModule,
                                getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Enterprise_Manager_Connection_No_Connection_Order_Message",
                                                                                                  "introscope.agent.enterprisemanager.connectionorder",
                                                                                                  "IntroscopeAgent.profile"));
      // With no connection order at all, the agent uses a single locator parsed from the
      // unsuffixed keys.
      return getDefaultTCPServerFailoverPolicy();
    }
    String[] connectionList = StringUtils.parseAndTrimList(connectionOrder, kListSeparator);
    List serverLocatorList = new ArrayList(connectionList.length);
    for (int i = 0; i < connectionList.length; i++)
    {
      String emIdentifier = connectionList[i];
      // Each identifier that fails to parse is logged and left out, so the list may end up shorter
      // than connectionList or empty.
      addNextFailoverServerLocator(emIdentifier, serverLocatorList);
    }
    
    IServerFailoverPolicy policyToReturn = null;
    // Reached when an order was configured but none of its identifiers produced a valid locator;
    // this is treated like a missing order, with a warning instead of an info message.
    if (serverLocatorList.isEmpty())
    {
      getFeedbackChannel().warn(fIsengardModule,
                                getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Enterprise_Manager_Connection_Invalid_Connection_Order_Message",
                                                                                                  "introscope.agent.enterprisemanager.connectionorder",
                                                                                                  "IntroscopeAgent.profile"));
      policyToReturn = getDefaultTCPServerFailoverPolicy();
    }
    else
    {
      ServerInstanceLocator[] serverLocatorArray =
        (ServerInstanceLocator[])serverLocatorList.toArray(new ServerInstanceLocator[serverLocatorList.size()]);

      int agentFailbackRetryIntervalInSeconds = 0;
      if (serverLocatorArray.length >= 1)
      {
        // Failback only matters when the policy is built from an explicit connection order; the
        // default policy below always passes 0.
        agentFailbackRetryIntervalInSeconds = getFailbackRetryIntervalInSecondsFromProperties();
      }

      // Locators keep the order of the connection-order list; the fixed 10-second pause separates
      // full cycles through all of them.
      policyToReturn = new RoundRobinServerFailoverPolicy(serverLocatorArray,
                                                          kPauseBetweenEMConnectionCyclesInMillis,
                                                          getReconnectDelayInSecondsProperties(fIsengardModule),
                                                          agentFailbackRetryIntervalInSeconds);
    }
    return policyToReturn;
  }
  
  /**
   * Parses one locator from the unsuffixed translated keys with a null identifier and no socket
   * factory list, logs the resulting parameters, and returns a one-element round-robin policy with
   * failback disabled.
   */
  private IServerFailoverPolicy getDefaultTCPServerFailoverPolicy()
    throws IsengardException
  {
    ServerInstanceLocatorPropertiesParser serverLocatorParser =
      new ServerInstanceLocatorPropertiesParser(getIsengardProperties(),
                                                true,
                                                null,
                                                getFeedbackChannel());
    ServerInstanceLocator serverLocator = serverLocatorParser.getServerInstanceLocator();
    // A local port of 0 means no local binding was configured, so the message without local
    // endpoint details is used.
    if (0 == serverLocator.getLocalPort()) {
      // A configured local host name other than "localhost" together with port 0 is reported as an
      // invalid local host and port pair before the parameters are logged.
      if(!(serverLocator.getLocalHostName().equals("localhost"))) {
        getFeedbackChannel().warn(fIsengardModule, getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Enterprise_Manager_Connection_Invalid_Local_Host_Port_Message", ""));
      }
      getFeedbackChannel().info(fIsengardModule,
                                getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Enterprise_Manager_Connection_Parameters_Message",
                                                                                                  "FIXME",
                                                                                                  serverLocator.getHostName(),
                                                                                                  Integer.toString(serverLocator.getPort()),
                                                                                                  Integer.toString(serverLocator.getSocketReceiveBufferSize()),
                                                                                                  Integer.toString(serverLocator.getSocketSendBufferSize())));
    } else {

      // A non-zero local port means a local endpoint was configured, so the longer message also
      // reports the local port and host name.
      getFeedbackChannel().info(fIsengardModule,
              getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Enterprise_Manager_Connection_Parameters_Message2",
                                                                                "FIXME",
                                                                                serverLocator.getHostName(),
                                                                                Integer.toString(serverLocator.getPort()),
                                                                                Integer.toString(serverLocator.getLocalPort()),
                                                                                serverLocator.getLocalHostName(),
                                                                                Integer.toString(serverLocator.getSocketReceiveBufferSize()),
                                                                                Integer.toString(serverLocator.getSocketSendBufferSize())));

    }
    // Failback interval 0 here, because a single server has nothing to fail back to.
    return new RoundRobinServerFailoverPolicy(new ServerInstanceLocator[] {serverLocator},
                                              kPauseBetweenEMConnectionCyclesInMillis,
                                              getReconnectDelayInSecondsProperties(fIsengardModule),
                                              0);
  }
  
  // get the time, in seconds, that the agent will wait before attempting to reconnect
  // to the Enterprise Manager
  private int getReconnectDelayInSecondsProperties(Module module)
  {
    // Defaults to 15 seconds when the key is absent; safeGetIntProperty receives the feedback
    // channel and localizer so that it can report a value it cannot use. The chosen delay is
    // always logged, even when it is the default.
    int delay = getProperties().safeGetIntProperty("introscope.agent.reconnectDelayInSeconds",
                                                   15,
                                                   getFeedbackChannel(),
                                                   getStringLocalizer());
    getFeedbackChannel().info(module,
                              getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Reconnect_Delay_Default_Changed", Integer.toString(delay)));
    return delay;
  }

  /**
   * Reads the failback retry interval in seconds, defaulting to 0. Negative values are warned
   * about and clamped to 0, zero is reported as failback disabled, and positive values are
   * reported as enabled with their interval.
   */
  private int getFailbackRetryIntervalInSecondsFromProperties()
  {
    int retryInterval = getProperties().safeGetIntProperty("introscope.agent.enterprisemanager.failbackRetryIntervalInSeconds", 0, getFeedbackChannel(), getStringLocalizer());
    // For example, -5 becomes 0 after a warning, and 0 then behaves exactly like an absent
    // property.
    if (retryInterval < 0)
    {
      getFeedbackChannel().warn(getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Enterprise_Manager_Failback_Interval_Error_Message"));
      retryInterval = 0;
    }
    else if (retryInterval == 0)
    {
      getFeedbackChannel().info(getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Enterprise_Manager_Failback_Disabled_Message"));
    }
    else
    {
      getFeedbackChannel().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Enterprise_Manager_Failback_Enabled_Message", Integer.toString(retryInterval)));      
    }
    return retryInterval;
  }

  /**
   * Converts the configured socket read timeout from seconds to milliseconds, defaulting to 60
   * seconds.
   */
  private int getSocketReadTimeoutFromProperties(Module module)
  {
    // The multiplication happens before validation, so a configured 30 becomes 30000 and -1
    // becomes -1000, which the next check catches.
    int timeOutInMillis = 1000 * getProperties().safeGetIntProperty("introscope.agent.enterprisemanager.transport.tcp.socketReadTimeoutInSeconds", 60, getFeedbackChannel(), getStringLocalizer());
    if (timeOutInMillis < 0)
    {
      getFeedbackChannel().warn(module,
                                getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_JIP_Protocol_TCP_Socket_Read_Timeout_Invalid_Message"));
      // A negative setting falls back to the 60-second default (60000 ms) rather than to zero.
      timeOutInMillis = 60 * 1000;
    }
    else if (timeOutInMillis == 0)
    {
      // Zero is kept and only warned about; the returned 0 means the read timeout is turned off.
      getFeedbackChannel().warn(module,
                                getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_JIP_Protocol_TCP_Socket_Read_Timeout_Disabled_Message"));
    }
    else
    {
      // Dividing by 1000 reports the value back in the seconds the user configured.
      getFeedbackChannel().info(module,
                                getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_JIP_Protocol_TCP_Socket_Read_Timeout_Enabled_Message", Integer.toString(timeOutInMillis / 1000)));
    }
    return timeOutInMillis;
  }
  
  /**
   * Parses the locator for one connection identifier from the translated properties and appends it
   * to the caller's list. An IsengardException is caught and reported with the identifier, so one
   * bad entry does not stop the others.
   */
  private void addNextFailoverServerLocator(String emIdentifier, List serverLocatorList)
  {
    try
    {
      // Passing emIdentifier makes the parser look up the suffixed keys that translateKeys
      // created, such as transport.tcp.host.EM1.
      ServerInstanceLocatorPropertiesParser serverLocatorParser =
        new ServerInstanceLocatorPropertiesParser(getIsengardProperties(),
                                                   true,
                                                   emIdentifier,
                                                   fSocketFactoryClasses,
                                                   getFeedbackChannel());
      ServerInstanceLocator serverLocator = serverLocatorParser.getServerInstanceLocator();
      serverLocatorList.add(serverLocator);
    }
    catch (IsengardException e)
    {
      getFeedbackChannel().warn(fIsengardModule,
                                getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Enterprise_Manager_Enterprise_Manager_Config_Error_Message",
                                                                                                  emIdentifier,
                                                                                                  e.getMessage()));
    }
  }
  
  /**
   * Builds the translated property set. Connection identifiers come first from the agentManager
   * URL keys and otherwise from the older connectionorder key. For each identifier, the short keys
   * (only when the order came from URL keys) and the long keys are mapped onto transport keys, and
   * each identifier's channel is enabled.
   */
  private IndexedProperties translateToIsengardProperties(IndexedProperties properties)
  {
    IndexedProperties translatedProps = null;
    boolean ignoreNewProperties = false;
    String connectionOrder = buildAgentConnectionOrder(properties);
    
    if (connectionOrder == null)
    {
      // No URL-derived order, so any short agentManager keys are not translated and only the older
      // long keys apply.
      ignoreNewProperties = true;
      connectionOrder = properties.getProperty("introscope.agent.enterprisemanager.connectionorder");
    } else {
      getFeedbackChannel().info(fIsengardModule,"Found new short EM connection properties in agent profile file. Will Override all old property values with new values");
    }
    
    if (connectionOrder == null)
    {
      // No connection order from either source: keys are mapped without a suffix and a single
      // channel is enabled under the plain client.enabled.channel key.
      MultiPropertyKeyAdapter adapter = new MultiPropertyKeyAdapter(properties);
      if(!ignoreNewProperties)
        translateAgentConnShortKeys(null, adapter, getFeedbackChannel());
      translateKeys(null, adapter);
      translatedProps = new IndexedProperties(adapter.getAdaptedProperties());
      translatedProps.setProperty("client.enabled.channel", "default");
    }
    else
    {
      String[] connectionList = StringUtils.parseAndTrimList(connectionOrder, kListSeparator);
      MultiPropertyKeyAdapter adapter = new MultiPropertyKeyAdapter(properties);
      for (int i = 0; i < connectionList.length; i++)
      {
        String emIdentifier = connectionList[i];                
        if(!ignoreNewProperties)
          translateAgentConnShortKeys(emIdentifier, adapter, getFeedbackChannel());
        translateKeys(emIdentifier, adapter);
      }
      // The adapter output is taken only after every identifier's mappings are registered, so all
      // identifiers appear in one property set.
      translatedProps = new IndexedProperties((Map)adapter.getAdaptedProperties());
      for (int i = 0; i < connectionList.length; i++)
      {
          String emIdentifier = connectionList[i];
          // Marks each identifier's channel as enabled: for order "EM1,EM2", the keys
          // client.enabled.channel.EM1 and client.enabled.channel.EM2 are both set to "default".
          translatedProps.setProperty("client.enabled.channel." + emIdentifier, "default");
      }
    }
    return translatedProps;
  }

  /**
   * Gathers agentManager URL key names from the agent properties, the JVM system properties and
   * the environment handler's keys, then asks AgentConnectionOrderParser to turn them into an
   * order. A parser exception is logged at debug level and leaves the result null.
   */
  private String buildAgentConnectionOrder(IndexedProperties properties) {
    String connectionOrder = null;
    List<String> urls = new ArrayList<String>();
    
    getIndexedUrlProperties(urls,"agentManager.url",properties);
    // System properties are scanned into the same list; duplicates are skipped, so a key set in
    // both places appears only once.
    getIndexedUrlProperties(urls,"agentManager.url",System.getProperties());
    
    //if environment .ini file is present read those properties also
    EnvironmentPropertiesHandler instance = EnvironmentPropertiesHandler.getInstance();
    if(instance != null && instance.hasData()) {
      // Environment keys are compared in lower case, so the prefix is lowered to match them.
      getIndexedUrlPropertiesFromEnvProperties(urls,"agentManager.url".toLowerCase(),instance.getAllKeys());
    }
    
    try {
        connectionOrder = com.dorratra.introscope.agent.util.AgentConnectionOrderParser.buildConnectionOrder(urls);
    } catch (Exception e) {
        fFeedback.debug(fIsengardModule, "Exception seen when building Connection Order from new agentManager keys"+ e.getMessage());
    }
    
    if(connectionOrder != null) {
        fFeedback.info(fIsengardModule, "Connection Order '" + connectionOrder + "' determined from agentManager URL's , will be used by agent");
        // Writes the derived order back under the older connectionorder key so later lookups of
        // that key see the same order.
        properties.setProperty("introscope.agent.enterprisemanager.connectionorder", connectionOrder);
    }
    
    return connectionOrder;
  }

    /**
     * Appends to urlKeys, in enumeration order, every property name starting with the prefix that
     * is not already present, and returns the same list.
     */
    private List<String> getIndexedUrlProperties(List<String> urlKeys, String key, Properties properties) {

        for (Enumeration names = properties.propertyNames();names.hasMoreElements();) {
            String nextKey = (String)names.nextElement();
            if(nextKey.startsWith(key) && !urlKeys.contains(nextKey)) {
                urlKeys.add(nextKey);
            }
        }
        
        //applicable if single agentManager url present,with no numeral appended
        String agentManager = properties.getProperty("agentManager");
        // A non-empty bare agentManager property stands for the first URL, so the key
        // agentManager.url.1 is added. getServerUrlCompositeProperty later maps agentManager onto
        // that key to fetch the value.
        if(agentManager != null && agentManager.length() > 0) {
            //create key agentManager.url.1=value of agentManager instead of replacing agentManager with agentManager.url.1
            String url = "agentManager.url.1";
            if(!urlKeys.contains(url)) {
                urlKeys.add(url);
            }
        }
        
        return urlKeys;
        
    }

    /**
     * Looks for properties in environment .ini file specifying EM connection details. Similar to above function for system and agent properties but handles
     * special case of how vmargs are sent to environment except the case of '-D'
     */
    private List<String> getIndexedUrlPropertiesFromEnvProperties(List<String> urlKeys, String key, Set<String> names) {
        // check for key
        if (names != null) {
            
            String agentManagerLowercase = "agentManager".toLowerCase();
            for (String nextKey : names) {
                if (nextKey.startsWith(key)) {
                    String rightCaseKey = nextKey.replace(agentManagerLowercase, "agentManager");
                    if (!urlKeys.contains(rightCaseKey)) {
                        urlKeys.add(rightCaseKey);
                    }
                } else if (nextKey.equals(agentManagerLowercase)) {
                    String url = "agentManager.url.1";
                    if (!urlKeys.contains(url)) {
                        urlKeys.add(url);
                    }
                }
                
            }

        }
        return urlKeys;

    }
  
  /**
   * Registers the long-to-transport key mappings for one identifier, or for the default channel
   * when emIdentifier is null. For EM1, introscope.agent.enterprisemanager.transport.tcp.port.EM1
   * maps to transport.tcp.port.EM1.
   */
  private void translateKeys(String emIdentifier, MultiPropertyKeyAdapter adapter)
  {
    String suffix = "";
    if (emIdentifier != null) {
      suffix = "." + emIdentifier;
    }
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.tcp.host" + suffix,
                           "transport.tcp.host" + suffix);
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.tcp.port" + suffix,
                           "transport.tcp.port" + suffix);
    // Socket factory keys do not follow the suffix pattern: without an identifier the target is
    // client.socketfactory.default, and with EM1 it is client.socketfactory.EM1.default.
    if (emIdentifier == null)
    {
      adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.tcp.socketfactory",
                            "client.socketfactory.default");
    }
    else
    {
      adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.tcp.socketfactory" + suffix,
                            "client.socketfactory." + emIdentifier + ".default");
    }
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.tcp.local.ipaddress" + suffix,
                           "transport.tcp.local.ipaddress" + suffix);
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.tcp.local.port" + suffix,
                           "transport.tcp.local.port" + suffix);
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.tcp.readBufferSize" + suffix,
                           "transport.tcp.readBufferSize" + suffix);
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.tcp.writeBufferSize" + suffix,
                           "transport.tcp.writeBufferSize" + suffix);
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.tcp.ciphersuites" + suffix,
                           "transport.tcp.ciphersuites" + suffix);
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.tcp.truststore" + suffix,
                           "transport.tcp.truststore" + suffix);
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.tcp.trustpassword" + suffix,
                           "transport.tcp.trustpassword" + suffix);
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.tcp.keystore" + suffix,
                           "transport.tcp.keystore" + suffix);
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.tcp.keypassword" + suffix,
                           "transport.tcp.keypassword" + suffix);
    adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.tcp.tls.validateHostname" + suffix,
                           "transport.tcp.tls.validateHostname" + suffix);
	// HTTP proxy and tryIPAddr keys carry no suffix, so the same global mapping is registered
	// again for every identifier.
	adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.http.proxy.host",
						   "transport.http.proxy.host");
	adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.http.proxy.port",
						   "transport.http.proxy.port");
	adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.http.proxy.username",
						   "transport.http.proxy.username");
	adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.http.proxy.password",
						   "transport.http.proxy.password");
	adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.http.proxy.realm",
						   "transport.http.proxy.realm");
	adapter.setKeyMapping("introscope.agent.enterprisemanager.transport.http.tryIPAddr",
							"transport.http.tryIPAddr");    
  }
  
    /**
     * Maps the short agentManager.* keys for one identifier. Host, port and socket factory are
     * derived from the identifier's URL when it yields a value; the remaining short keys map
     * directly onto transport keys with the same suffix.
     */
    private void translateAgentConnShortKeys(String emIdentifier, MultiPropertyKeyAdapter adapter, IModuleFeedbackChannel feedbackChannel) {
		String suffix = null;
		if (emIdentifier != null) {
			suffix = "." + emIdentifier;
		}
                
                // The composite property is built from agentManager.url plus the suffix, for
                // example agentManager.url.EM1.
                ServerUrlCompositeProperty compositeProp = getServerUrlCompositeProperty(
								suffix, adapter, feedbackChannel);
                
		if(compositeProp.hasValue()) {		
			// Host and port are wrapped around the composite URL property, so their values are
			// taken from the parsed URL rather than from separate keys.
			adapter.setKeyMapping(new ServerHostProperty("agentManager.host"
					+ suffix, compositeProp), "transport.tcp.host" + suffix);
			adapter.setKeyMapping(new ServerPortProperty(
					"agentManager.port" + suffix, compositeProp),
					"transport.tcp.port" + suffix);

			if (suffix == null) {
				adapter.setKeyMapping(
						new ServerSocketFactoryProperty(
								"introscope.agent.enterprisemanager.transport.tcp.socketfactory", compositeProp),"client.socketfactory.default");
			} else {
				
				adapter.setKeyMapping(new ServerSocketFactoryProperty("agentManager.socketfactory"
						+ suffix, compositeProp), "client.socketfactory."
						+ emIdentifier + ".default");
			}
		} else {
                    // Without a usable URL, host, port and socket factory get no short-key
                    // mapping; only the long keys registered by translateKeys can supply them.
                    fFeedback.info(fIsengardModule,"Unable to dertermine valid EM connection properties from agentManager url :" + compositeProp.getPropertyName() +".Agent will now"
			+ "check for older properties having same suffix "+ suffix);
		}
		
		adapter.setKeyMapping("agentManager.localIpaddress" + suffix,
				"transport.tcp.local.ipaddress" + suffix);
		adapter.setKeyMapping("agentManager.localPort" + suffix,
				"transport.tcp.local.port" + suffix);
		adapter.setKeyMapping("agentManager.readBufferSize" + suffix,
				"transport.tcp.readBufferSize" + suffix);
		adapter.setKeyMapping("agentManager.writeBufferSize" + suffix,
				"transport.tcp.writeBufferSize" + suffix);
		adapter.setKeyMapping("agentManager.cipherSuites" + suffix,
				"transport.tcp.ciphersuites" + suffix);
		adapter.setKeyMapping("agentManager.trustStore" + suffix,
				"transport.tcp.truststore" + suffix);
		adapter.setKeyMapping("agentManager.trustStorePassword" + suffix,
				"transport.tcp.trustpassword" + suffix);
		adapter.setKeyMapping("agentManager.keyStore" + suffix,
				"transport.tcp.keystore" + suffix);
		adapter.setKeyMapping("agentManager.keyStorePassword" + suffix,
				"transport.tcp.keypassword" + suffix);
		// Hostname validation and the HTTP proxy settings are unsuffixed and therefore apply to
		// every identifier alike.
		adapter.setKeyMapping("agentManager.tls.validateHostname",
				"transport.tcp.tls.validateHostname" );
		adapter.setKeyMapping("agentManager.httpProxy.host",
				"transport.http.proxy.host");
		adapter.setKeyMapping("agentManager.httpProxy.port",
				"transport.http.proxy.port");
		adapter.setKeyMapping("agentManager.httpProxy.username",
				"transport.http.proxy.username");
		adapter.setKeyMapping("agentManager.httpProxy.password",
				"transport.http.proxy.password");
		adapter.setKeyMapping("agentManager.httpProxy.realm",
				"transport.http.proxy.realm");
		adapter.setKeyMapping("agentManager.http.tryIPAddr", "transport.http.tryIPAddr");
	}
    
    /**
     * Resolves the agentManager URL value for one suffix and wraps it in a ServerUrlProperty that
     * reports problems on the feedback channel.
     */
    private ServerUrlCompositeProperty getServerUrlCompositeProperty(String suffix, MultiPropertyKeyAdapter adapter,IModuleFeedbackChannel feedbackChannel) {
        String value = null;
        String urlKey = "agentManager.url" + suffix;
        // Only the first URL (suffix ".1") may also come from a bare agentManager key, matching
        // the agentManager.url.1 entry added by the URL scanners.
        if(suffix.endsWith(".1")) {
            //enterprise manager properties can be passed vmarg option without numeral at end , if present ctach it
            adapter.setKeyMapping(urlKey, urlKey);
            // Maps the bare agentManager key onto the same target, so either an explicit
            // agentManager.url.1 or a bare agentManager value can supply the first URL.
            adapter.setKeyMapping("agentManager", urlKey);
            value = adapter.getMappedPropertyValue(urlKey);
        }
        
        if(value == null) {
            // Falls back to a direct, trimmed lookup in the untranslated properties when the
            // adapter produced nothing or the suffix is not ".1".
            value = fProperties.getTrimmedProperty("agentManager.url" + suffix);
        }
        
        return new ServerUrlProperty(urlKey,value,feedbackChannel);
    }

  private IndexedProperties getProperties()
  {
    return fProperties;
  }
  
  private IndexedProperties getIsengardProperties()
  {
    return fIsengardProperties;
  }
  
  private IStringLocalizer getStringLocalizer()
  {
    return fLocalizer;
  }
  
  private IModuleFeedbackChannel getFeedbackChannel()
  {
    return fFeedback;
  }
  
  /**
   * Returns a new IndexedProperties filled from the translated set, so callers can inspect or
   * change it without touching this factory's state.
   */
  IndexedProperties getIsengardProperties_UseOnlyForUT()
  {
    IndexedProperties properties = new IndexedProperties();
    properties.putAll(fIsengardProperties);
    return properties;
  }
}
