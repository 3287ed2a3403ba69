/*
 * Works out and publishes the agent's host environment: host names, IP address, container identity
 * and the primary network interface. The constructor fixes most of these at start-up from the
 * local address lookup, configuration properties and, on Linux, the cgroup and mount tables,
 * registering properties with the agent's configuration manager as it goes.
 * calculateNetInterfaceProperties later picks an interface through
 * NetworkInterfaceDescriptorFactory, using a specifier that can change at run time and notify
 * listeners. Two heartbeat behaviors share a volatile flag that connection, name and environment
 * events set and clear, and they make AgentInformationReporter send environment and bridge data
 * while a server is connected.
 */
package com.dorratra.introscope.agent.environment;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.IServerConnectionNotification;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.connection.NamedAgentBridgeInfo;
import com.dorratra.introscope.agent.enterprise.IServerConnectionObserver;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EnvironmentAdministrator
{
  /**
   * Returned as the host name whenever an InetAddress lookup throws; it contains no dot, so the
   * constructor appends the fallback domain to it when one is configured.
   */
  final private static String UNKNOWN_HOST = "Unknown Host"; //$NON-NLS-1$
  final private static String UNKNOWN_IP_ADDRESS = "Unknown IP Address"; //$NON-NLS-1$
  final private Module module;
  final private IModuleFeedbackChannel feedback;
  final private String fHostname;
  final private String fFullyQualifiedHostName;
  final private String fIPAddress;
  /**
   * Null when no container was recognised or detection failed; calculateHostname and
   * getContainerId both branch on that null.
   */
  private ContainerInfo containerInfo;
  private IAppserverEnvironmentInfoCallback fAppserverEnvironmentInfo = null;
  /**
   * Guards both the one-time setting of the callback and every call into it.
   */
  final private Object fAppserverEnvironmentInfoLock = new Object();
  /**
   * Fixed at construction from introscope.agent.display.hostName.as.fqdn, default false; outside a
   * container, true makes the FQDN the reported host name.
   */
  final private boolean lookupCanonicalHostname;

  //It's null if introscope.agent.primary.net.interface.name is not specified by admin
  private NetworkInterfaceSpecifier networkInterfaceSpecifier = null;
  /**
   * Built once in the constructor from the sub-network definitions stream, which may be null.
   */
  final private NetworkInterfaceDescriptorFactory nidFactory;
  /**
   * Holds IEnvironmentChangeListener instances; add, remove and notify all synchronize on this
   * list object.
   */
  final private List fEnvironmentChangeListeners = new ArrayList();
  /**
   * Read once from introscope.agent.ip.family.order, default 1, and passed unchanged to
   * getAllNetworkInterfaces when no interface is specified.
   */
  final private int ipFamilyOrder;
  final private String subNetworksPath;
  /**
   * Null when unset; used both to complete a dotless FQDN and as DomainName when the chosen
   * interface reports none.
   */
  private final String fallbackDomainName;
  private final IAgent fAgent;

  /**
   * Step order matters: container info, the FQDN flag and the FQDN must exist before
   * calculateHostname runs, and reporter must be assigned before the heartbeat behaviors that read
   * it are created.
   */
  public EnvironmentAdministrator(IAgent agent)
  {
    fAgent = agent;
    module = fAgent.IAgent_getModule();
    feedback = fAgent.IAgent_getModuleFeedback();
    IStringLocalizer localizer = fAgent.IAgent_getStringLocalizer();
    ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();
    IResource profileResource = fAgent.IAgent_getConfigurationResource();
    // Runs first because calculateHostname reads containerInfo to decide between container and
    // lookup naming.
    containerInfo = retrieveContainerInfo();    
    feedback.info(module, "container info: " + containerInfo); //$NON-NLS-1$
    BooleanConfigurationProperty lookupCanonicalHostnameParam = createLookupCanonicalHostname(module, feedback, localizer);
    configManager.add(lookupCanonicalHostnameParam);      
    lookupCanonicalHostname = ((Boolean)lookupCanonicalHostnameParam.getValue()).booleanValue();
    
    //get default domain name for host if all else fails
    ConfigurationProperty fallbackDomainNameParam = createFallbackDomainNameConfigProperty(module, feedback, localizer);
    configManager.add(fallbackDomainNameParam);      
    fallbackDomainName = (String)fallbackDomainNameParam.getValue();
    feedback.debug(module, "EnvironmentAdministrator:-fallbackDomainName=" + fallbackDomainName);
   // try to get system host name
    String fqdn = calculateSystemFullyQualifiedDomainName();
    feedback.debug(module, "EnvironmentAdministrator:-fqdn=" + fqdn);          
    //if fqdn was not returned
    if (fqdn.indexOf('.') < 0 && !StringUtils.isEmpty(fallbackDomainName))
    { //append domain name if one was specified
        fqdn = fqdn + "." + fallbackDomainName; //$NON-NLS-1$
    }
    // Assigned before fHostname because calculateHostname returns this value when the FQDN option
    // is on.
    this.fFullyQualifiedHostName = fqdn;
    feedback.debug(module, "EnvironmentAdministrator:-fFullyQualifiedHostName=" + fFullyQualifiedHostName);
    
    ConfigurationProperty hostNameProperty = new ConfigurationProperty("introscope.agent.hostName", null, null, null, false, true, feedback, module, localizer); //$NON-NLS-1$
    configManager.add(hostNameProperty);    
    String overridenHostName = (String)hostNameProperty.getValue();
    feedback.debug(module, "EnvironmentAdministrator:-overridenHostName=" + overridenHostName);          
    // A non-empty introscope.agent.hostName wins over all container and lookup logic; null or ""
    // falls through to calculateHostname.
    if((overridenHostName != null) && (overridenHostName.length()>0))
    {
      this.fHostname = overridenHostName;
    }
    else
    {
      this.fHostname = calculateHostname();
    }
    feedback.debug(module, "EnvironmentAdministrator:-fHostname=" + fHostname);      
    this.fIPAddress = calculateIPAddress(localizer); 
    feedback.debug(module, "EnvironmentAdministrator:-fIPAddress=" + fIPAddress);     
    // Only convert and set are overridden: the raw string is wrapped in a
    // NetworkInterfaceSpecifier, and a new value is stored and announced so listeners such as the
    // reporting flag react to it.
    ConfigurationProperty netInterfaceNameProperty =  new ConfigurationProperty("introscope.agent.primary.net.interface.name", null, null, null, true, true, feedback, module, localizer) { //$NON-NLS-1$
      public Object convert(String s) {
        return new NetworkInterfaceSpecifier(s);
      }

      public void set(Object v) {
        setNetworkInterfaceSpecifier((NetworkInterfaceSpecifier)v);
        notifyEnvironmentChangeListeners();
      }
    };
        
    configManager.add(netInterfaceNameProperty);
    IntegerConfigurationProperty ipFamilyOrderParam = createIPFamilyOrderConfigProperty(module, feedback, localizer);
    configManager.add(ipFamilyOrderParam);      
    this.ipFamilyOrder = ((Integer)ipFamilyOrderParam.getValue()).intValue();      
    ConfigurationProperty subNetworksPathParam = createSubNetworksPathConfigProperty(module, feedback, localizer);
    configManager.add(subNetworksPathParam);     
    this.subNetworksPath = (String)subNetworksPathParam.getValue();           

    
    InputStream subNetworksStream = null;      
    // With no configured path the bundled SubNetworks.txt is loaded relative to the SubNetworks
    // class.
    if (this.subNetworksPath == null) 
    {
      subNetworksStream = SubNetworks.class.getResourceAsStream("SubNetworks.txt"); //$NON-NLS-1$
    } 
    else 
    {
      File snFile = new File(this.subNetworksPath);
      // A relative path is resolved against the profile's directory, e.g. "net/SubNetworks.txt"
      // with profile "/opt/agent/config/IntroscopeAgent.profile" becomes
      // "/opt/agent/config/net/SubNetworks.txt".
      if(!snFile.isAbsolute()) {
      snFile = new File(new File(profileResource.IResource_getLocation()).getParent() + File.separator+this.subNetworksPath);
      }
      // The file is opened only when the profile is a file resource; otherwise the stream stays
      // null and the factory receives null.
      if (profileResource.IResource_isFileResource())
      {
        try 
        {
        // A missing file is reported at debug level only and leaves the stream null.
        subNetworksStream = new FileInputStream(snFile);
        } 
        catch (FileNotFoundException e)
        {
          if (feedback.isDebugEnabled(module))             
            feedback.debug(module, localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SubNetworks_File_Not_Found", snFile.getName())); //$NON-NLS-1$
        }
        
      }
    }
    if (subNetworksStream == null && feedback.isDebugEnabled(module)) {
        feedback.debug(module, "Sub networks definitions not found"); //$NON-NLS-1$
    }
    nidFactory = new NetworkInterfaceDescriptorFactory(module, feedback, localizer, subNetworksStream); 
    // The stream is closed straight after the factory constructor returns, so the factory can use
    // it only during construction; a failing close is ignored.
    if (subNetworksStream != null) {
      try {
        subNetworksStream.close();
      } catch (IOException e) { }
    }
    // Must precede initializeEnvironmentPropertiesListenersAndBehavior, whose second behavior
    // calls reporter on every cycle.
    reporter = new AgentInformationReporter(this,agent);
    initializeEnvironmentPropertiesListenersAndBehavior();
  }

  
  /**
   * Retrieves the fully qualified hostname from system. If it can't get the hostname, it assumes 'Unknown Host' for the hostname.
   * @return String value that represents the system hostname e.g. host1.example
   */
  String calculateSystemFullyQualifiedDomainName()
  {
    try
    {
      // getCanonicalHostName returns the textual IP when the name cannot be resolved; such a value
      // already contains dots, so no fallback domain is appended to it.
      InetAddress local = InetAddress.getLocalHost();
      // the method getCanonicalHostName adds the domain after the host name.
      return local.getCanonicalHostName();
    }
    catch(Exception e)
    {
      // Any exception, including UnknownHostException, yields the placeholder instead of failing
      // construction.
      return UNKNOWN_HOST;
    }
  }
  
  /**
   * Returns the system simple host name ( without domain name).
   */
  String calculateSystemSimpleHostName(){
    try
    {
      InetAddress local = InetAddress.getLocalHost();
      feedback.debug(module,"EnvironmentAdministrator:-calculateHostname.local=" +  local.toString() + " hostname=" + local.getHostName());          
      // Only the part before the first dot is kept, so "pod-1.svc.local" becomes "pod-1".
      return trimDomain(local.getHostName());
    }
    catch(Exception e)
    {
      return UNKNOWN_HOST;
    }    
    
  }

  /**
   * Returns the host name: derived from the container when running in one, otherwise the canonical or simple name.
   */
  
  private String calculateHostname()
  {
    try
    {
      // Computed first because it is also the input to the Kubernetes resolver, where the host
      // name is normally the pod name.
      String hostName = calculateSystemSimpleHostName();
      // Container naming applies only when a container was detected and
      // introscope.agent.container.hostname.override is not false (default true).
      if(this.containerInfo != null && this.fAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.container.hostname.override", true)) {
        if(ContainerOrchestrationSystem.K8s == this.containerInfo.getOrchestrator()) {
          // Inverted on purpose by the code: the default true gives useReplicaSet false, so the
          // resolver returns the deployment name ("{2}"); setting the property false returns the
          // replica-set name ("{1}").
          boolean useReplicaSet = !this.fAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.k8s.hostname.override.workload", true);
          K8sHostNameResolver resolver = new K8sHostNameResolver(useReplicaSet);
          return resolver.resolve(hostName);
        } else {
          // Non-Kubernetes containers get a fixed name from
          // introscope.agent.container.hostname.default, default "ContainerHost", instead of the
          // container's own host name.
          return this.fAgent.IAgent_getIndexedProperties().getProperty("introscope.agent.container.hostname.default", "ContainerHost");
        }
      } else {
        // Outside a container the FQDN (already domain-completed by the constructor) or the simple
        // name is chosen by the display option.
        return lookupCanonicalHostname ? fFullyQualifiedHostName : hostName;
      }
    }
    catch (Exception e)
    {
      return UNKNOWN_HOST;
    }    
    
  }
  
  /**
   * Returns the textual address of the local host, or the introscope.agent.defaultIP value if the
   * lookup throws, or a placeholder when neither is available.
   */
  private String calculateIPAddress(IStringLocalizer localizer)
  {
   
    try
    {
      InetAddress local = InetAddress.getLocalHost();
      return local.getHostAddress();
    }
    catch(Exception e)
    {
        // Created only on the failure path and never added to the configuration manager, so its
        // value is read once here.
        ConfigurationProperty defaultIP = new ConfigurationProperty("introscope.agent.defaultIP", null, null, null, false, true, feedback, module, localizer); //$NON-NLS-1$
        String ip =  (String)defaultIP.getValue();
        if (ip != null && !"".equals(ip)) //$NON-NLS-1$
        {
            feedback.info("DefaultIP ="+ defaultIP); //$NON-NLS-1$
            return (String)defaultIP.getValue();
        }
        else
        {
            feedback.warn("Unable to calculate IP Address. Set the default IP to the property introscope.agent.defaultIP"); //$NON-NLS-1$
            // Both null and "" for introscope.agent.defaultIP end here.
            return UNKNOWN_IP_ADDRESS;
        }
    }
  }
  
  private BooleanConfigurationProperty createLookupCanonicalHostname(Module module,  IModuleFeedbackChannel feedback, IStringLocalizer localizer)
  {        
    // The empty anonymous body adds no behavior; the default Boolean.FALSE keeps simple host names
    // unless enabled.
    return new  BooleanConfigurationProperty("introscope.agent.display.hostName.as.fqdn", Boolean.FALSE, "Agent_HostName_As_FQDN", false, false, feedback, module, localizer) //$NON-NLS-1$ //$NON-NLS-2$
    {
    };
  }  
  
  private IntegerConfigurationProperty createIPFamilyOrderConfigProperty(Module module,  IModuleFeedbackChannel feedback, IStringLocalizer localizer)
  {
    return new IntegerConfigurationProperty("introscope.agent.ip.family.order", Integer.valueOf(1), null, null, false, false, feedback, module, localizer)  //$NON-NLS-1$
    {
    };
  }
  //Sub network path is optional, so case we are returning null value for value object.
  private ConfigurationProperty createSubNetworksPathConfigProperty(Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer)
  {
    // No default value, so an absent property yields null, which selects the bundled sub-networks
    // resource.
    return new ConfigurationProperty("introscope.agent.subnetworks.path", null, null, null, false, true, feedback, module, localizer)  //$NON-NLS-1$
    {      
    };
  }

  //Allowed to have a fallback domain name if everything else fails for getting a domain name for host
  private ConfigurationProperty createFallbackDomainNameConfigProperty(Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer)
  {
    return new ConfigurationProperty("introscope.agent.fallback.domain.name", null, null, null, false, true, feedback, module, localizer)  //$NON-NLS-1$
    {      
    };
  }
  
  /**
   * Cuts the name at the first dot, e.g. "host1.example.com" gives "host1".
   */
  public static String trimDomain(String hostname)
  {
    int dotIndex = hostname.indexOf('.');
    // dotIndex > 0 leaves names without a dot, and names starting with a dot such as ".local",
    // unchanged.
    if (dotIndex > 0)
    {
      hostname = hostname.substring(0, dotIndex);
    }
    return hostname;
  }
  
  public ContainerInfo getContainerInfo() {
    return containerInfo;
  }
  
  public String getContainerId() {
    // Returns null rather than throwing when no container was detected.
    return containerInfo == null ? null : containerInfo.getContainerId();
  }  
  
  public String getHostname()
  {
    return fHostname;
  }  
  
  public String getFullyQualifiedHostname()
  {
    return fFullyQualifiedHostName;
  }    
  
  public String getIPAddress()
  {
    return fIPAddress;
  }
  
  public boolean shouldLookupCanonicalHostname()
  {
    return lookupCanonicalHostname;
  }
  
  /**
   * One-shot registration: a second call throws CallbackAlreadySetException, even with the same
   * callback.
   */
  public void setAppserverEnvironmentInfoCallback(IAppserverEnvironmentInfoCallback appInfo)
      throws CallbackAlreadySetException {
    synchronized (fAppserverEnvironmentInfoLock) {
      if (fAppserverEnvironmentInfo != null) {
        throw new CallbackAlreadySetException();
      }
      fAppserverEnvironmentInfo = appInfo;
    }
  }
  
  /**
   * Returns the agent name supplied by the registered callback, rethrowing both of its failure
   * types unchanged.
   */
  public String getAppserverGeneratedAgentName() throws CallbackFailedTemporarilyException, CallbackFailedPermanentlyException {
    synchronized (fAppserverEnvironmentInfoLock) {
      if (fAppserverEnvironmentInfo == null) {
        // Reported as a temporary failure, so a caller can retry after the callback has been set.
        throw new CallbackFailedTemporarilyException(new SimpleLocalizableMessage("Agent_Appserver_Agent_Naming_Callback_Not_Set_Message"));
      } else {
        // The callback runs while the lock is held, so a concurrent setter waits until it returns.
        try {
          return fAppserverEnvironmentInfo.IAppserverEnvironmentInfoCallback_getAgentName();
        } catch (CallbackFailedTemporarilyException cfte) {
          throw cfte;
        } catch (CallbackFailedPermanentlyException cfpe) {
          throw cfpe;
        }
      }
    }
  }
  
  /**
   * Builds a map with the IP address (keyed by its family string), MacAddress, HostName and
   * DomainName of the chosen interface; each entry is added only when its value is non-null, and
   * the map is empty when no interface is found.
   */
  public Map calculateNetInterfaceProperties() {
    NetworkInterfaceSpecifier requiredInterface = getNetworkInterfaceSpecifier();
    NetworkInterfaceDescriptor netInterface = null;
        
    // Without a specifier, the first interface in the ipFamilyOrder ordering is used; with one,
    // the factory searches for that interface.
    if (requiredInterface == null)
    {
      NetworkInterfaceDescriptor[] nids = nidFactory.getAllNetworkInterfaces(ipFamilyOrder);
      // Get First interface if found.
      if(nids != null)
      {
        netInterface = nids[0];
      }
    }
    else
    {
      // A specifier that matches nothing leaves netInterface null, giving an empty map and a
      // warning.
      netInterface = nidFactory.findNetworkInterface(requiredInterface);
    }
    Map result = new HashMap();
    
    if(netInterface != null)
    {
      
      if(netInterface.getIpAddressFamily() != null && netInterface.getIpAddressAsString() != null)
      {
        // The key is the family string returned by the descriptor, not a fixed name.
        result.put(netInterface.getIpAddressFamily(), netInterface.getIpAddressAsString());
      }
      
      if(netInterface.getMacAddress() != null)
      {
        result.put("MacAddress", netInterface.getMacAddress()); //$NON-NLS-1$
      }
      
      if(netInterface.getHostName() != null)
      {
        result.put("HostName", netInterface.getHostName()); //$NON-NLS-1$
      }
      String domainName = netInterface.getDomainName();
      // An empty or null domain from the interface is replaced by the fallback domain, which
      // itself may be null.
      if (StringUtils.isEmpty(domainName)) {
        domainName = fallbackDomainName;
      }
      if(domainName != null)
      {
        result.put("DomainName", domainName); //$NON-NLS-1$ 
      }
    }
    else
    {
      feedback.warn(module, "No network interfaces found, no primary network interface will be configured"); //$NON-NLS-1$
    }
    
    // Dumps every entry, or notes an empty result, only when debug is enabled.
    if (feedback.isDebugEnabled()) {
      if (result.size() == 0) {
        feedback.debug(module, "Environment empty"); //$NON-NLS-1$
      } else {
        Set keys = result.keySet();
        Iterator i = keys.iterator();
        while (i.hasNext()) {
          String key = (String) i.next();
          String value = (String) result.get(key);
          feedback.debug(module, "Environment: '" + key + "'='" + value + "'");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        }
      }
    }

    return result;
  }  
   
  /**
   * Synchronized on this instance so the configuration property's set and
   * calculateNetInterfaceProperties see a consistent specifier.
   */
  public synchronized void setNetworkInterfaceSpecifier(NetworkInterfaceSpecifier netInterfaceName) {
     networkInterfaceSpecifier = netInterfaceName;
  }
  
  public synchronized NetworkInterfaceSpecifier getNetworkInterfaceSpecifier() {
    return networkInterfaceSpecifier;
  }
  
  public void addEnvironmentChangeListener(EnvironmentAdministrator.IEnvironmentChangeListener listener) {
    synchronized(fEnvironmentChangeListeners) {
      fEnvironmentChangeListeners.add(listener);
    }
  }
  
  /**
   * Listeners run on the caller's thread while the list lock is held, so add and remove block
   * until every listener returns.
   */
  public void notifyEnvironmentChangeListeners() {
    synchronized(fEnvironmentChangeListeners) {
      Iterator it = fEnvironmentChangeListeners.iterator();
      while (it.hasNext()) {
        EnvironmentAdministrator.IEnvironmentChangeListener listener = (EnvironmentAdministrator.IEnvironmentChangeListener)it.next();
        listener.environmentChanged();        
      }
    }   
  }
  
  public void removeEnvironmentChangeListener(EnvironmentAdministrator.IEnvironmentChangeListener listener) {
    synchronized(fEnvironmentChangeListeners) {
      fEnvironmentChangeListeners.remove(listener);

    }
  }
  
  public interface IEnvironmentChangeListener {
    public void environmentChanged();
  }
  
  /**
   * Value 30000, used as the cycle time of both heartbeat behaviors below.
   */
  private static final int kSendEnvironmentCycleTime = 30*1000;
  /**
   * Written by the event callbacks below and read by the heartbeat behavior; volatile so each side
   * sees the other's latest write.
   */
  private volatile boolean fShouldSendEnvironmentVariables = false;
  final private AgentInformationReporter reporter;
  /**
   * Sets up the reporting flag's event sources and two heartbeat behaviors: the first waits for a
   * connected server and then subscribes the listeners, and the second sends reports whenever the
   * flag is set.
   */
  private void initializeEnvironmentPropertiesListenersAndBehavior() {
      // Registered for both name and negotiated-name changes, so either kind of rename triggers a
      // new report.
      INameChangeListener listener1 = new INameChangeListener() {

        public void INameChangeListener_nameChanged(String newName) {
          fShouldSendEnvironmentVariables = true;
        } 
      }; 
      final IEnvironmentChangeListener listener2 = new IEnvironmentChangeListener() {

        public void environmentChanged() {
          fShouldSendEnvironmentVariables = true;
          
        }        
      };
      // Only the three connection callbacks touch the flag; the agent-control callbacks are
      // ignored.
      IServerConnectionObserver observer = new IServerConnectionObserver() {
        public void serverConnected() {
          fShouldSendEnvironmentVariables = true;
        }
  
        public void serverDisconnected() {
          fShouldSendEnvironmentVariables = false;
        }
  
        public void serverConnectionCycleFailed(int maxFailedTries) {
          fShouldSendEnvironmentVariables = false;
        }

        public void agentControlSetReportingState(boolean report) {
      
        }

        public void agentControlStopReportingMetric(AgentMetric agentMetric) {
          
        }

        public void agentControlStartReportingMetric(AgentMetric agentMetric) {
         
        }

        public void agentControlAddTTFilter(ITransactionTraceFilter filter) {
         
        }

        public void agentControlRemoveTTFilter(ITransactionTraceFilter filter) {
          
        }
        
      };

      // Mirrors the observer: connection up sets the flag and connection down clears it.
      IServerConnectionNotification notification = new IServerConnectionNotification() {
        public void connectionUp() {
          fShouldSendEnvironmentVariables = true;
          
        }

        public void connectionDown() {
          fShouldSendEnvironmentVariables = false;
          
        }
      
      };
      
      // Returns false while there is no connection manager, no connected server, or the server is
      // not connected; only on success are the listeners registered, so events before the first
      // connection are not observed.
      new WaitAndExecuteBehavior(fAgent.IAgent_getCommonHeartbeat(), kSendEnvironmentCycleTime, "Check Connection for Send Environment App Map Edge") { //$NON-NLS-1$
        protected boolean execute() {
          IsengardServerConnectionManager m = fAgent.IAgent_getIsengardServerConnection();
          if ((m == null) || (m.getConnectedServer() == null) || !m.getConnectedServer().isConnected()) {
            return false;
          } else {
            fAgent.IAgent_addNameChangeListener(listener1);
            fAgent.IAgent_addNegotiatedNameChangeListener(listener1);
            fAgent.IAgent_getEnvironmentAdministrator().addEnvironmentChangeListener(listener2);                        
            fAgent.IAgent_getIsengardServerConnection().addConnectionObserver(observer);
            fAgent.IAgent_getIsengardServerConnection().addConnectionObserver(notification);            
            // Set directly so the first report goes out on the next cycle without waiting for an
            // event.
            fShouldSendEnvironmentVariables = true;            
            return true;
          }
        }        
      };

      // Always returns false; the flag is never cleared here, so while it stays true both reports
      // repeat every cycle until a disconnect or failed connection cycle clears it.
      new WaitAndExecuteBehavior(fAgent.IAgent_getCommonHeartbeat(), kSendEnvironmentCycleTime, "Send Environment App Map Edge") { //$NON-NLS-1$
        protected boolean execute() {
          if (fShouldSendEnvironmentVariables) {
            reporter.reportEnvironmentInformation();
            reporter.reportAllNamedAgentBridgeInformation();
          }          
          return false;
        }        
      }; 
  }
  
  /**
   * Delegates to the shared reporter.
   */
  public void reportNamedAgentBridgeInformation(NamedAgentBridgeInfo info) {
    reporter.reportNamedAgentBridgeInformation(info);
  }


  /**
   * Detects the container: "stat -fc %T /sys/fs/cgroup/" prints the filesystem type there, which
   * chooses the order of the two parsers; a non-zero exit or any Throwable, such as bash missing,
   * yields null.
   */
  private ContainerInfo retrieveContainerInfo(){
    String[] kCommand = {
        "bash", "-c", "stat -fc %T /sys/fs/cgroup/"};
    ContainerInfo ctInfo = null;
    BufferedReader buffer = null;
    String cGroup = null;
    try{
      ProcessBuilder processBuilder = new ProcessBuilder(kCommand);      
      Process p = processBuilder.start();
      feedback.info(module," Execution of command "+ Arrays.toString(kCommand));
      buffer = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
      StringBuilder outputBuilder = new StringBuilder();
      String line;
      // All output is read before waitFor so the child cannot block on a full pipe; lines are
      // concatenated without separators.
      while ((line = buffer.readLine()) != null) {
        outputBuilder.append(line);
        feedback.debug(module, " Got the Line"+ line);
      }
      cGroup = outputBuilder.toString();
      int exitCode = p.waitFor();
      feedback.info(module, "Command exited with code: " + exitCode);

      if (exitCode != 0) {
        return null;
      }

      //tmpfs points to cGroup V1, cgroup2fs to cGroup V2
      
      if (cGroup.equalsIgnoreCase("tmpfs")){
        ctInfo = createContainerInfoInstance();
        if(ctInfo == null){
          ctInfo = createContainerInfoInstanceV2();
        }
      }else if(cGroup.equalsIgnoreCase("cgroup2fs")){
        ctInfo = createContainerInfoInstanceV2();
        if(ctInfo == null){
          ctInfo = createContainerInfoInstance();
        }
      }else{
        //otherwise trying version 2 cGroupfs
        feedback.warn(module, "Defaulting to cgroupV2 to retrieve ContainerID");
        // Any other filesystem type tries only the v2 parser.
        ctInfo = createContainerInfoInstanceV2();
      }
      
      //Default return
      return ctInfo;
    } catch (Throwable e) {
      feedback.debug(module,e.getMessage());
      feedback.trace(module,e.getMessage(), e);
      return null;
    }finally {
      if(buffer != null) {
        try {
          buffer.close();
        } catch (IOException e) {
          feedback.debug(module,e.getMessage());
          feedback.trace(module,e.getMessage(), e);
        }
      }
    }
   }

  /**
   * Scans /proc/self/mountinfo for a container ID under a "/containers/" path; returns null on a
   * non-zero exit, on any Throwable, or when no ID is found.
   */
  ContainerInfo createContainerInfoInstanceV2() {
    List<String> lines = new ArrayList<>(); 
    // Accepts exactly 64 lowercase hex characters as a whole path segment.
    Pattern CONTAINER_ID_RE = Pattern.compile("^[0-9a-f]{64}$");
    String[] kCommand = {"cat", "/proc/self/mountinfo"};
    BufferedReader buffer = null;
    try 
    {
      ProcessBuilder processBuilder = new ProcessBuilder(kCommand);      
      Process p = processBuilder.start();
      feedback.info(module," Execution of command "+ Arrays.toString(kCommand));
      buffer = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
      String linec = null;
      while((linec = buffer.readLine()) != null){
        lines.add(linec);
        feedback.debug(module, "Got the line V2 :"+linec );
      }
       
      int exitCode = p.waitFor();
      feedback.info(module, "Command exited with code: " + exitCode);
      
      if(exitCode != 0) {
        return null;
      }
      
      boolean seen = false;
      Matcher acc = null;
      for(String line:lines){
        if(line.contains("/containers/")){
          feedback.debug(module," Got the line V2 :"+line);
          // Every "/"-separated segment of every matching line is tested and acc is overwritten
          // each time, so the last match in the file wins.
          for(String s : line.split("/")){
            Matcher matchered = CONTAINER_ID_RE.matcher(s);
            if(matchered.matches()){
              if(!seen){
                seen = true;
                acc = matchered;
              }else{
                acc = matchered;
              }
            }
          }
        }
      }
      // acc is non-null exactly when seen is true, so group(0) is the full 64-character segment.
      String fContainerId = seen ? acc.group(0) : null;
      if (fContainerId == null){
        return null;
      }
      else
      {
        feedback.info(module," Got the containerId V2 " + fContainerId);
        return new ContainerInfo(fContainerId,(seen) ? ContainerOrchestrationSystem.K8s: ContainerOrchestrationSystem.DOCKER);            
      }
    }catch (Throwable t)	{
      feedback.debug(module,t.getMessage());
      feedback.trace(module,t.getMessage(), t);
    } finally {
      if(buffer != null) {
        try {
          buffer.close();
        } catch (IOException e) {
          feedback.debug(module,e.getMessage());
          feedback.trace(module,e.getMessage(), e);
        }
      }
    }
    return null;
  }

  
  /**
   * Reads /proc/self/cgroup line by line and returns on the first line whose tail, after removing
   * runtime prefixes and suffixes, is 64 characters long; otherwise returns null.
   */
  ContainerInfo createContainerInfoInstance() {
    String[] kCommand = {
        "cat", "/proc/self/cgroup"};
 
    String line=null;
    String fContainerId = null;
    String kDocker = "docker-";
    String kScope = ".scope";
    String kCrio="crio-";
    String kK8sCRIContainerd = "cri-containerd";
    String kK8sCRIContainerdV1 = "cri-containerd-";
    BufferedReader buffer = null;
    try {
      ProcessBuilder processBuilder = new ProcessBuilder(kCommand);      
      Process p = processBuilder.start();
      feedback.debug(module," Execution of command "+ Arrays.toString(kCommand));
      
      // Reading the output as UTF-8 string
      buffer = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));

      line = null;
      while ((line = buffer.readLine()) != null) {
        feedback.debug(module," Got the line "+ line);
        if(!line.isEmpty()){
          String delimeter = "/";
          // Lines in the "cri-containerd:<id>" form carry the ID after a colon rather than after a
          // slash.
          if(line.contains("cri-containerd:")){
           delimeter = ":";
          }
          // Position just past the last delimiter; when the line ends with the delimiter, index
          // equals length and the line is skipped.
          int index = line.lastIndexOf(delimeter) + 1;
          int length = line.length();
          
          if (index != -1 && index != length){
            fContainerId = line.substring(index,length);
            // Remove Docker, CRI, OCI info part from the right side.
            fContainerId = fContainerId.replaceAll(kDocker,"").replaceAll(kScope,"");
            // "cri-containerd-" is removed before "cri-containerd" so its trailing dash goes with
            // it instead of remaining in front of the ID.
            fContainerId = fContainerId.replaceAll(kCrio,"").replaceAll(kK8sCRIContainerdV1,"").replaceAll(kK8sCRIContainerd,"");
            if(fContainerId.length() == 64){
              feedback.info(module," Got the containerId V1"+fContainerId);
              // Kubernetes is assumed when the cgroup line contains "kube", as in "kubepods"; any
              // other match counts as Docker.
              return new ContainerInfo(fContainerId,(line.contains("kube"))? ContainerOrchestrationSystem.K8s: ContainerOrchestrationSystem.DOCKER);                
            }
          }
        }
      }
      
      // Reached only when no line produced a 64-character ID.
      int exitCode = p.waitFor();
      feedback.info(module, "Command exited with code: " + exitCode);
      
      if (exitCode != 0) {
        return null;
      }
    } catch (Throwable e) {
      feedback.debug(module,e.getMessage());
      feedback.trace(module,e.getMessage(), e);
    } finally {
      if(buffer != null) {
        try {
          buffer.close();
        } catch (IOException e) {
          feedback.debug(module,e.getMessage());
          feedback.trace(module,e.getMessage(), e);
        }
      }
    }
    return null;
  }
  
  private enum ContainerOrchestrationSystem {
    K8s,
    DOCKER;
  }
  
  /**
   * Immutable pair of container ID and orchestrator, logged through toString in the constructor.
   */
  private class ContainerInfo {
    private final String containerId;
    private final ContainerOrchestrationSystem orchestrator;
    
    public ContainerInfo(String containerId, ContainerOrchestrationSystem orchestrator) {
      this.containerId = containerId;
      this.orchestrator = orchestrator;
    }

    public String getContainerId() {
      return containerId;
    }

    public ContainerOrchestrationSystem getOrchestrator() {
      return orchestrator;
    }

    @Override
    public String toString() {
      return "ContainerInfo [containerId=" + containerId + ", orchestrator=" + orchestrator + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    
  }
  
  /**
   * Derives a workload name from a Kubernetes pod name by matching deployment-style and then
   * daemonset-style naming and filling a "{n}" template with the matched groups.
   */
  static class K8sHostNameResolver {

    /**
     * Groups: 1 = replica-set name, 2 = deployment name, 3 = 9–10 hex character hash, 4 =
     * five-character pod suffix.
     */
    private static final String DEPLOYMENT_REGEX = "((.*)-([0-9a-f]{9,10}))-([0-9a-z]{5})";

    /**
     * Groups: 1 = workload name, 2 = five-character pod suffix.
     */
    private static final String DAEMONSET__REGEX = "(.*)-([0-9a-z]{5})";

    private final Pattern deploymentPattern = Pattern.compile(DEPLOYMENT_REGEX);

    private final Pattern daemonsetPattern = Pattern.compile(DAEMONSET__REGEX);

    private final String deploymentValue;

    private final String daemonsetValue;

    /**
     * Each selector is a template in which "{n}" stands for capture group n of the matching
     * pattern.
     */
    public K8sHostNameResolver(String deploymentSelector, String daemonSelector) {
      this.deploymentValue = deploymentSelector;
      this.daemonsetValue = daemonSelector;
    }

    public K8sHostNameResolver(boolean shouldSelectReplicaSet) {
      // The deployment template picks group 1 (replica set) or group 2 (deployment); daemonsets
      // always use group 1.
      this(shouldSelectReplicaSet ? "{1}" : "{2}", "{1}");
    }

    public K8sHostNameResolver() {
      this(false);
    }

    /**
     * Example: "shop-api-7d9f8c6b5d-x2k9q" gives "shop-api" with "{2}" or "shop-api-7d9f8c6b5d"
     * with "{1}"; "node-agent-abc12" fails the deployment pattern and gives "node-agent"; a name
     * matching neither pattern is returned unchanged.
     */
    public String resolve(String podName) {
      Matcher m = deploymentPattern.matcher(podName);
      if(m.matches()) {
        return resolveValue(deploymentValue, m);
      }
      m = daemonsetPattern.matcher(podName);
      if(m.matches()) {
        return resolveValue(daemonsetValue, m);
      }
      return podName;
    }

    /**
     * Replaces each "{i}" for i from 0 up to groupCount()-1 with that group's text; this covers
     * "{1}" and "{2}" for both patterns.
     */
    private String resolveValue(String value, Matcher matcher) {
      String result = value;
      for (int i = 0; i < matcher.groupCount(); i++) {
        result = result.replaceAll("\\{" + i + "\\}", matcher.group(i));
      }
      return result;
    }
  }  
}
