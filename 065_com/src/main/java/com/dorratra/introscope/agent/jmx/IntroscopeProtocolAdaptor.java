/*
 * Discovers MBeans on every MBean server that a list of locators returns, turns each readable
 * attribute that passes the filters into a data view keyed by its ObjectName, and updates all
 * views on each heartbeat tick. Control runs from the heartbeat behavior to setContextAndPoll,
 * which swaps the context class loader and picks a privileged mode. From there it goes to
 * findServersAndPollViews, then findAndAddMBeans and addMBean for servers not seen before, and
 * then pollViews. Registration and unregistration notifications from each server's delegate queue
 * addMBean2 or removeMBean2 on the agent's shared async queue. The view maps are changed by
 * methods synchronized on this instance. A second behavior grants a forced re-query of known
 * servers every 300000 ms, and polling starts only once registerHeartbeatBehavior has been called
 * after construction.
 */
package com.dorratra.introscope.agent.jmx;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.AccumulatorAlreadyExistsException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.task.ASimpleExecutableItem;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Method;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.management.AttributeChangeNotification;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerNotification;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.monitor.MonitorNotification;
import javax.management.relation.RelationNotification;
import javax.management.timer.TimerNotification;
import javax.security.auth.Subject;

/**
 * This agent uses ObjectNames to map to metric resource names and MBeanInfo and MBeanServerNotifications to identify 
 * which JMX data should be polled.
 * 
 */
public final class IntroscopeProtocolAdaptor implements IntroscopeProtocolAdaptorMBean {
    /**
     * Module tag for every feedback message and debug-level check made by this class.
     */
    private static final Module sModule = new Module("JMX Service");
    
    public static final String kProtocolAdaptorDomain = "com.dorratra.introscope.agent";
    public static final String kProtocolAdaptorNameKey = "name";
    public static final String kProtocolAdaptorNameValue = "IntroscopeProtocolAdaptor";
    /**
     * Public mutable static that parseConfigProperties overwrites from the nosubstringmatch
     * property (default false). It is shared by every instance, so the last parse wins.
     */
    public static boolean kNoSubStringMatch = false;
    /**
     * Read once in the constructor with a default of true, so string-typed attributes are excluded
     * unless the property is set to false.
     */
    private static final String kExcludeStringMetricsPropKey = "introscope.agent.jmx.excludeStringMetrics";

    
    /**
     * One interpreter shared by all instances. addMBean asks it isAvailable and isQualified to
     * choose the JSR77 view path, and parseConfigProperties switches it on or off through the
     * static setEnabled.
     */
    public static MBeanInterpreterJSR77 interpreterJSR77 = new MBeanInterpreterJSR77();
    
    /**
     * Suffix that keeps a rate-counter view's name apart from the plain view of the same
     * attribute. For example, "Res:Count" becomes "Res:Count_rate (per interval)" on the legacy
     * path.
     */
    public static final String kRateCounterExtension = "_rate (per interval)";
    private static final String kDescription = "Introscope JMX Agent Protocol Adaptor";
    private static final String kJMXBehaviorName = "Introscope JMX Protocol Adaptor";
    /**
     * Delegate name: the notification listener is attached to it on each server, and addMBean
     * never turns it into views.
     */
    private static final String kMBeanServerDelegateName = "JMImplementation:type=MBeanServerDelegate";
    
    /**
     * Static and assigned by every constructor before anything else reads it.
     * MBeanForcedPollingEnabledProperty reads this field, so an adaptor must be constructed before
     * that property is.
     */
    private static IAgent fAgent;

    /**
     * Stays null if the constant name cannot be parsed.
     */
    private ObjectName fDelegateObjectName;

    // this mechanism allows a secondary name converter to be used when the primary one fails
    private IMBeanNameConverter fPrimaryNameConverter;
    /**
     * Used only for names the primary converter reports it cannot convert.
     */
    private IMBeanNameConverter fSecondaryNameConverter;
    
    // these can be provided by a customizer, defaults are supplied at construction time
    private final IMBeanServerLocator[] fServerLocators;
    /**
     * An empty array means no name filtering: every attribute not on the ignore list passes
     * shouldPollMetric.
     */
    private Filter[] fFilters;
    /**
     * An empty array makes shouldPollRateCounterMetric fall back to the plain decision of
     * shouldPollMetric.
     */
    private Filter[] fRateCounterFilters;

    /**
     * Exact attribute names that shouldPollMetric rejects before any filter is consulted.
     */
    private HashSet fIgnoreAttributes;
    /**
     * Maps an ObjectName to the set of its IJMXDataView objects. A name is only stored with a
     * non-empty set, and pollViews drops a name once its set becomes empty.
     */
    private HashMap fViewsHashMap;
    /**
     * Maps an ObjectName to null and is used as a set. It marks names that produced no view, so
     * later discovery passes skip them until removeMBean clears the entry.
     */
    private HashMap fEmptyViewsHashMap;
    
    /**
     * Servers already given the delegate listener. Membership is decided by the server object's
     * equals and hashCode.
     */
    private HashSet fServersHashSet;
    private final IntroscopeNotificationListener fNotificationListener;
    private final IntroscopeProtocolAdaptorHeartbeatBehavior fBehavior;

    /**
     * Loader of this class, installed as the thread's context loader for the length of each poll.
     */
    private final ClassLoader fContextClassLoader;
    private IJMXCustomizer fJMXCustomizer = null; 

    /**
     * Static holder of the Subject passed to the constructor. A non-null value selects the
     * reflective privileged-method path when no AccessControlContext is set.
     */
    private static Object fSubject;
    private final FindServersAndPollViewsAction fFindServersAndPollViewsAction;
    /**
     * When non-null, takes precedence over the Subject for polling, adding and removing.
     */
    private AccessControlContext fAccessControlContext;
    
    // Enabled or disable collecting the legacy JSR77 metrics
    private boolean allowLegacyJSR77 = false;

    private boolean fExcludeStringMetrics;

    /**
     * Together with fPrivelegedMethodName, it names a static method taking (Subject,
     * PrivilegedAction). The method is looked up by reflection and invoked with a null target.
     */
    private String fSecurityClassName;

    private String fPrivelegedMethodName;

    /**
     * Cached after the first successful lookup and shared by the poll, add and remove paths.
     */
    private Method fPrivelegedMethod;
    
    private static final String kSyncWithAllMbeanServersForcibly = "com.dorratra.introcope.agent.jmx.syncWithAllMbeanServersForcibly";
    /**
     * Hot flag, set from properties at parse time and later by
     * MBeanForcedPollingEnabledProperty.set.
     */
    private static boolean fSyncWithAllMbeanServersForcibly = false;
    /**
     * Set to true by MBeanForcedDiscoveryControllingService on each tick, and cleared by
     * findAndAddMBeans when it starts a discovery on a server.
     */
    private static boolean fCanRunForcedDiscovery = false;
    /**
     * Timestamp of the controlling service's previous tick; 0 means there has been no tick yet.
     */
    private static long fLastTime = 0;
    
    public IntroscopeProtocolAdaptor(IAgent agent) {
        // No customizer, Subject or access context: the default locators are used and polling runs
        // directly on the heartbeat thread.
        this(agent, null);
    }

    public IntroscopeProtocolAdaptor(IAgent agent,final IJMXCustomizer customizer) {
        this(agent, customizer, null, null,null,null);
    }

    /**
     * The order of steps matters. fAgent and fJMXCustomizer must be set before
     * parseConfigProperties and before the hot property is created, because both read them.
     */
    public IntroscopeProtocolAdaptor(IAgent agent,final IJMXCustomizer customizer, final Object shouldBeSubject,String securityClassName, String privelegedMethodName, AccessControlContext acc) {
        //The JMXAgentService is designed to work with a customizer or without a customizer.
        fJMXCustomizer = customizer;
        fAgent = agent;
        
        fNotificationListener = new IntroscopeNotificationListener();
        // The cast makes a non-null argument that is not a Subject throw ClassCastException here,
        // during construction.
        fSubject = (Subject)shouldBeSubject;
        fSecurityClassName = securityClassName;
        fPrivelegedMethodName = privelegedMethodName;
        fAccessControlContext =acc; 
        if (fJMXCustomizer != null) {
            // The customizer supplies the locators. Their array order is the order in which
            // findServersAndPollViews queries them.
            fServerLocators = fJMXCustomizer.getMBeanServerLocators(fAgent);
        } else {
            // Default locators, queried in this order on each poll.
            fServerLocators = new IMBeanServerLocator[] { new WebLogicMBeanServerLocator(agent), new StandardMBeanServerLocator() };
        }

        try {
            fDelegateObjectName = new ObjectName(kMBeanServerDelegateName);
        }
        catch (MalformedObjectNameException e) {
            Assertion.wilyAssert(false);
        }

        // Builds the filters, ignore list and name converters. It needs fAgent's feedback and
        // localizer, which are set above.
        parseConfigProperties(agent.IAgent_getIndexedProperties());

        
        Assertion.wilyAssert(false);
        Assertion.wilyAssert(false);
        Assertion.wilyAssert(false);
        Assertion.wilyAssert(false);
        fViewsHashMap = new HashMap();
        
        fEmptyViewsHashMap = new HashMap();
        fServersHashSet = new HashSet();  
        
        // add property to enable/disable MBeanForcedDiscovery 
        
        try
        {
//          Add a property for this. By default the property is false
            fAgent.IAgent_getConfigurationManager().add( new MBeanForcedPollingEnabledProperty(fAgent), false);
        }
        catch (Exception e) 
        {
            // Ignore all exceptions. Do not care
        }
        fBehavior = new IntroscopeProtocolAdaptorHeartbeatBehavior(); 
        fContextClassLoader = getClass().getClassLoader();
        fFindServersAndPollViewsAction = new FindServersAndPollViewsAction(); 
        // Default true: string metrics are left out unless the property is set to false.
        fExcludeStringMetrics = agent.IAgent_getIndexedProperties().getBooleanProperty(kExcludeStringMetricsPropKey, true);
        MBeanForcedDiscoveryControllingService mbeanForcedDiscoveryControllingBehavior = new MBeanForcedDiscoveryControllingService();
        // Adds the forced-discovery grant on the common heartbeat every 300000 ms (5 minutes). The
        // polling behavior itself is added only by registerHeartbeatBehavior.
        agent.IAgent_getCommonHeartbeat().addBehavior(mbeanForcedDiscoveryControllingBehavior, "MBean Forced Discovery Controlling Behaviour", true,
                                                      300000,
                                                      false);
    }

    /**
     * Each call rebuilds the ignore set, both filter arrays and both converters, and also
     * overwrites the static flags. With null props, every list stays empty: everything not ignored
     * is polled, the JSR77 formatter is off and no primary keys apply.
     */
    private void parseConfigProperties(final IndexedProperties props) {
        String[] defaultVal = new String[0];
        String[] filterKeys = defaultVal;
        String[] rateCounterFilterKeys = defaultVal;
        String[] primaryKeys = defaultVal;
        fIgnoreAttributes = new HashSet();
        String filterMessage = "";
        String primaryKeysMessage = "";
        boolean useJsr77Formatter=false;
        IModuleFeedbackChannel feedback = fAgent.IAgent_getModuleFeedback();
        IStringLocalizer localizer = fAgent.IAgent_getStringLocalizer();
        
        if (props != null) {
        	// The disable property defaults to true, so the JSR77 formatter is off unless that
        	// property is set to false.
        	useJsr77Formatter = !props.getBooleanProperty("introscope.agent.jmx.name.jsr77.disable",true);
        	// Defaults to true: names containing "|JSR77|" are polled unless this property is set
        	// to false.
        	allowLegacyJSR77 = props.getBooleanProperty("introscope.agent.jmx.name.jsr77.legacy.enable",true); 
        	// Static call, so it affects the shared interpreter for every instance.
        	MBeanInterpreterJSR77.setEnabled(useJsr77Formatter);
            
            // Comma-separated list. For example, "A,B" adds "A" and "B", each logged at debug.
            String[] ignoreAttributes = props.safeGetSeparatedProperty("introscope.agent.jmx.ignore.attributes", ",", defaultVal);

            for (int i = 0; i < ignoreAttributes.length; i++) {
                fIgnoreAttributes.add(ignoreAttributes[i]);
                feedback.debug(sModule, new StringBuilder().append("Ignoring MBean attribute: ").append(ignoreAttributes[i]).toString());
            }
			
			filterKeys = props.safeGetSeparatedProperty("introscope.agent.jmx.name.filter", ",", defaultVal);
			rateCounterFilterKeys = props.safeGetSeparatedProperty("introscope.agent.jmx.ratecounter.name.filter", ",", defaultVal);
			primaryKeys = props.safeGetSeparatedProperty("introscope.agent.jmx.name.primarykeys", ",", defaultVal);
		    kNoSubStringMatch = props.getBooleanProperty("introscope.agent.jmx.filter.nosubstringmatch", false);	
            primaryKeysMessage = props.getTrimmedProperty("introscope.agent.jmx.name.primarykeys", "");
			filterMessage = props.getTrimmedProperty("introscope.agent.jmx.name.filter", "");
			// Overwrites the static forced-sync flag, which the hot property can change again
			// later.
			fSyncWithAllMbeanServersForcibly = props.getBooleanProperty(kSyncWithAllMbeanServersForcibly);
			
		}

        if (fJMXCustomizer != null) {
            // The same customizer hook may rewrite both the plain and the rate-counter filter
            // lists.
            filterKeys = fJMXCustomizer.modifyFilters(fAgent, filterKeys); 
            rateCounterFilterKeys = fJMXCustomizer.modifyFilters(fAgent, rateCounterFilterKeys);
        }
        
        // One Filter per key, in list order. The match loops return on the first filter that
        // matches.
        fFilters = new Filter[filterKeys.length];
        for (int i = 0; i < filterKeys.length; i++) {
            fFilters[i] = new Filter(filterKeys[i]);
        }

        fRateCounterFilters = new Filter[rateCounterFilterKeys.length];
        for (int i = 0; i < rateCounterFilterKeys.length; i++) {
            fRateCounterFilters[i] = new Filter(rateCounterFilterKeys[i]);
        }
        
        // With the JSR77 formatter enabled, the primary keys go to JSR77NameConverter and no
        // primary-keys info message is logged.
        if(useJsr77Formatter)
        	fPrimaryNameConverter = new JSR77NameConverter(primaryKeys);
        else{
        	fPrimaryNameConverter = new PrimaryKeysNameConverter(primaryKeys);
        	String localizedPrimaryKeysMessage = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_JMX_Primary_Keys_Info_Message", primaryKeysMessage);
        	feedback.info(localizedPrimaryKeysMessage);
        }
        // The fallback converter is always built, whichever primary converter was chosen.
        fSecondaryNameConverter = new AllSortedKeysNameConverter();
        String localizedFilterMessage =
                localizer.IStringLocalizer_getFormattedLocalizedString("Agent_JMX_Filter_Info_Message", filterMessage);
            feedback.info(localizedFilterMessage);
    }

    /**
     * Registers the polling behavior with the given heartbeat. The interval is 15 seconds when the
     * JMX max poll duration is enabled, 7.5 seconds otherwise.
     */
    void registerHeartbeatBehavior(final IntervalHeartbeat heartbeat) {
        Assertion.wilyAssert(false);
        // Until this is called, nothing updates the views. The constructor only adds the
        // forced-discovery behavior.
        if (JMXDelegatingService.sIsJMXMaxPollDurationEnabled) {
            heartbeat.addBehavior(fBehavior, kJMXBehaviorName, true, 15 * 1000, false);
        } else {
            heartbeat.addBehavior(fBehavior, kJMXBehaviorName, true, 7500, false);
        }
    }

    /**
     * Returns a description of the adapter.
     * 
     * @return the description 
     */
    public String getDescription() {
        return kDescription;
    }
    
    /**
     * @return MBean domain of the Introscope JMX protocol adaptor
     */
    public static String getIntroscopeProtocolAdaptorDomain() {
        return kProtocolAdaptorDomain;
    }
    
    /**
     * @return Object name of the Introscope JMX protocol adaptor
     */
    public static ObjectName getIntroscopeProtocolAdaptorMBeanName() {
        ObjectName objectName;
        try {
            // The name is "com.dorratra.introscope.agent:name=IntroscopeProtocolAdaptor". It is null
            // only if construction throws.
            objectName = new ObjectName(kProtocolAdaptorDomain, kProtocolAdaptorNameKey, kProtocolAdaptorNameValue);
        } catch (MalformedObjectNameException e) {
            // Construction from three fixed constants should not fail; a null is returned if it
            // does.
            Assertion.wilyAssert(false, "Protocol Adaptor name is malformed");
            objectName = null;
        }
        return objectName;
    }

    /**
     * Called from the heartbeat behavior. It does the polling and metric collection. 
     *
     */
    private void setContextAndPoll() {
        
        // DIAG START
        long startTime = System.currentTimeMillis();
        // Snapshot taken only for the diagnostic messages. findAndAddMBeans reads and clears the
        // live static field itself.
        boolean allowForced = fCanRunForcedDiscovery;
        boolean isDebugEnabled = isDebugEnabled(sModule);
        if (isDebugEnabled) {debugTrace(sModule,"DIAG: setContextAndPoll entry called - fCanRunForcedDiscovery = " + allowForced );}
        // DIAG STOP
        
        Thread currentThread = Thread.currentThread();
        // Saved so the finally block can restore the heartbeat thread's own loader even if polling
        // throws.
        ClassLoader savedContext = currentThread.getContextClassLoader();
        try {
            currentThread.setContextClassLoader (fContextClassLoader);
            // Three modes, in precedence order: access context with doPrivileged, direct call when
            // there is no Subject, or a reflective doAs-style call with the Subject.
            if (fAccessControlContext != null) {
                AccessController.doPrivileged(fFindServersAndPollViewsAction, fAccessControlContext);
            } else if (fSubject == null) {
                findServersAndPollViews(); 
            } else {
                try {
                    Class subjectClass = null;
                    // Obtains the Subject class by name so it can be passed as the parameter type
                    // in the reflective method lookup below.
                    subjectClass = Class.forName("javax.security.auth.Subject");
                    
                    //we should have an instance of javax.security.auth.Subject
                    if (subjectClass.isInstance(fSubject)) {
                        //we need the doAs security class to use the Subject
                        
                        if ((fSecurityClassName != null) && (fPrivelegedMethodName != null)) {
                            debugTrace(sModule,"Found Subject = " + ((Subject) fSubject).getPrincipals()); 
                            
                            // The class is resolved on every tick, but the Method is looked up
                            // only once. With javax.security.auth.Subject and "doAs", the call
                            // below amounts to Subject.doAs(fSubject, action).
                            Class securityClass = Class.forName(fSecurityClassName);
                            if (fPrivelegedMethod == null) {
                                fPrivelegedMethod = securityClass.getMethod(fPrivelegedMethodName, 
                                                                            subjectClass, 
                                                                            PrivilegedAction.class);
                            }
                            // The null target requires a static method.
                            // FindServersAndPollViewsAction then runs findServersAndPollViews
                            // inside it.
                            fPrivelegedMethod.invoke(null, 
                                                     new Object[] {fSubject, fFindServersAndPollViewsAction});
                            
                        }
                    } else { 
                        fAgent.IAgent_getModuleFeedback().error(sModule, "Got a Subject not an instance of javax.security.auth.Subject");
                    }
                    
                } catch (Throwable t) {
                    // Any Throwable from lookup or invocation is logged at debug and swallowed, so
                    // the heartbeat keeps its schedule.
                    fAgent.IAgent_getModuleFeedback().debug(sModule, "Unable to determine credentials, caught Throwable: ", t);
                }
            }
        } finally {
            // Restores the saved loader whatever path was taken above.
            currentThread.setContextClassLoader(savedContext);
        }
        // DIAG START
        long endTime = System.currentTimeMillis();
        if (isDebugEnabled){
            debugTrace(sModule,"DIAG: setContextAndPoll exit called - fCanRunForcedDiscovery = "+ allowForced + "("+(endTime-startTime)+" uS)" );
        }
        // DIAG STOP
    } 


    /**
     * Adapter that lets the poll run under doPrivileged or a doAs-style method. Its null return
     * value is ignored.
     */
    private class FindServersAndPollViewsAction implements PrivilegedAction {

        public Object run() {
            findServersAndPollViews();
            return null;
        }

    }
 
    /**
     * Carries one name and server so a notification-driven add can run inside a privileged call.
     */
    private class AddMBeanAction implements PrivilegedAction {

        final ObjectName fObjectName;
        final MBeanServer fMBeanServer;
        
        private AddMBeanAction(ObjectName objectName, MBeanServer server) {
            fObjectName = objectName;
            fMBeanServer = server;
        }
        
        public Object run() {
            addMBean(fObjectName, fMBeanServer);
            return null;
        }
    }

    /**
     * Counterpart of AddMBeanAction for unregistration, routing to removeMBean.
     */
    private class RemoveMBeanAction implements PrivilegedAction {

        final ObjectName fObjectName;
        final MBeanServer fMBeanServer;

        private RemoveMBeanAction(ObjectName objectName, MBeanServer server) {
            fObjectName = objectName;
            fMBeanServer = server;
        }

        public Object run() {
            removeMBean(fObjectName, fMBeanServer);
            return null;
        }
    }

    /**
     * This is a method to find the Mbean servers and bootstrap the discovery process
     */
    private synchronized void findServersAndPollViews() {
        // DIAG 
        boolean canWeForce = fCanRunForcedDiscovery;
        // DIAG 
        boolean isDebugEnabled = isDebugEnabled(sModule);

        // The method is synchronized on the same monitor as addMBean and removeMBean, so queued
        // notification work waits while a poll runs. canWeForce is captured before
        // findAndAddMBeans can clear the static flag, which lets the stats dump still run on a
        // cycle that used the grant.
        try {
            for (int locatorIndex = 0;locatorIndex< fServerLocators.length;locatorIndex++) {

                // list of Mbean servers found by this locator
                IMBeanServerLocator mbsl = fServerLocators[locatorIndex];
                
                // A locator may return null or an empty array; both count as zero servers and skip
                // discovery.
                MBeanServer[] servers = mbsl.IMBeanServerLocator_locate();
                int serversLength = servers != null ? servers.length : 0;

                if (serversLength > 0) {
                	long startTime=0;
                	long endTime=0;
                	// DIAG START
                	if(isDebugEnabled) startTime = System.currentTimeMillis();
                	// DIAG STOP
                    findAndAddMBeans(servers); 
                	// DIAG START
                    if (isDebugEnabled) {
                    	endTime = System.currentTimeMillis();
                    	debugTrace(sModule,"DIAG: findAndAddMBeans for '" + serversLength + "' servers took " + (endTime-startTime) + " uS");}
                	// DIAG STOP
                }
            }
            // DIAG START
            long pollStartTime = 0;
            long pollEndTime = 0;		
            if(isDebugEnabled){pollStartTime = System.currentTimeMillis();}
            // DIAG STOP
            
            pollViews();
            // DIAG START
            if (isDebugEnabled)
            {
            	pollEndTime = System.currentTimeMillis();
            	debugTrace(sModule,"DIAG: pollViews took " + (pollEndTime-pollStartTime) + " uS");
            }
            
            // True when the controlling service had granted a forced pass at the start of this
            // cycle, whether or not a server used it.
            if (canWeForce) 
            {
            	DumpViewsStats();	// put the views stats in the log
            }

        } catch (Exception e) {
            // Any Exception from locating, discovering or polling ends this cycle early. The next
            // heartbeat tick starts over from the locators.
            fAgent.IAgent_getModuleFeedback().error("An error occurred polling JMX data.");
            fAgent.IAgent_getModuleFeedback().verbose(e);
        }
    }

    /**
     * Walks the same map as pollViews. The periodic call comes from inside synchronized
     * findServersAndPollViews, so the map is not changed during the walk.
     */
    private void DumpViewsStats()
    {
      if (isDebugEnabled(sModule))
      {
        Iterator objectNameItr = fViewsHashMap.keySet().iterator();
        debugTrace(sModule,"DIAG: Dump of JMX View ================================================================================");
        while (objectNameItr.hasNext())
        {
          Object objName = objectNameItr.next();
          debugTrace(sModule,"DIAG: " + "JMX Object Name [" + objName.toString() + "]");
          Set viewsHash = (Set)fViewsHashMap.get(objName);
          Iterator iterator = viewsHash.iterator();
          while (iterator.hasNext())
          {
            IJMXDataView view = (IJMXDataView) iterator.next();
            debugTrace(sModule,"DIAG: JMX View: Average:"+view.getAveragePollTime()+" uS, Counts ("+view.getSuccessfulPollCount() + "/" + view.getPollCount() + ") Repeats (" + view.getRepeatedValuePollCount() + ") Name: '" + view.getFullMetricName() +"'");
          }
        }
        debugTrace(sModule,"DIAG: End dump of JMX View ================================================================================");
      }
    }
    
    private void findAndAddMBeans(final MBeanServer[] servers) {
        // Empty input: nothing is registered, queried or logged.
        if (servers.length == 0) {
            return;
        }
        
        boolean isDebugEnabled = isDebugEnabled(sModule);
        int addedBeans = 0;
        for (int serverIndex=0;serverIndex<servers.length;serverIndex++) {

            // try to add the mbean server notification listener (which means this is the first time we have seen this server)            
            MBeanServer currentServer = servers[serverIndex];
            boolean newServer = false;
            // The server is added to the set before listener registration. If registration throws
            // InstanceNotFoundException, the server stays in the set with newServer false, so it
            // is neither queried now nor given a listener later.
            if (! fServersHashSet.contains(currentServer)) {
                fServersHashSet.add(currentServer);
                try {
                    // The server is passed as the handback object, so handleNotification receives
                    // it as its second argument and casts it back to MBeanServer.
                    currentServer.addNotificationListener(fDelegateObjectName, fNotificationListener, null, currentServer);
                    newServer = true;
                    if (isDebugEnabled) {
                        debugTrace(sModule,"DIAG: add new server to list "+ currentServer);
                    }                    
                }
                catch (InstanceNotFoundException e) {
                    Assertion.wilyAssert(false);
                }
            }

            // if this is a new server or the protocol adapter has declared that we should do a forcible re-discovery then do one
            // clear the flag and start a prolonged discovery process.
            if (newServer || (fSyncWithAllMbeanServersForcibly && fCanRunForcedDiscovery)) {
                // let the next heartbeat arrive before we declare we can force discovery
                fCanRunForcedDiscovery = false;
                Set objectNames = new HashSet();
                try
                {
                  // This gets all the MBean names from the current server.
                  if (isDebugEnabled) {
                      debugTrace(sModule,"DIAG: query start " + currentServer.toString());
                  }
                  // DIAG START
                  long startTime = 0;
                  long endTime = 0;
                  if(isDebugEnabled){startTime = System.currentTimeMillis();}
                  // DIAG STOP
                  
                  objectNames = currentServer.queryNames(null, null);
                  
                  //DIAG START
                  if (isDebugEnabled){endTime = System.currentTimeMillis();
                  debugTrace(sModule,"DIAG: queryNames took "+(endTime-startTime) + " uS");}
                  //DIAG STOP
                  
                  if (isDebugEnabled) {
                      debugTrace(sModule,"DIAG: query  end  " + currentServer.toString()+" returned "+  objectNames.size() + " object names");
                  }
                }
                catch ( Exception e)
                {
                  if (isDebugEnabled) {
                    debugTrace(sModule,"Error querying the m bean server" + currentServer, e); 
                  }
                }
                try
                {
                  // DIAG START
                  long startTime = 0;
                  long endTime = 0;
                  if(isDebugEnabled){startTime = System.currentTimeMillis();}
                  // DIAG STOP

                  // process each of the retrieved MBean names and add them to the collection objects
                  Iterator iterator = objectNames.iterator();
                  while( iterator.hasNext())
                  {
                    // True only when addMBean stored a new non-empty view set. Names already
                    // mapped, with or without views, return false quickly, so a repeated query
                    // costs little for known names.
                    if (addMBean( (ObjectName)iterator.next(),currentServer)) // does it poll trace this MBean?
                    {
                      addedBeans++;
                    }
                  }
                 
                  // DIAG START
                  if (isDebugEnabled)
                  {
                    endTime = System.currentTimeMillis();
                    debugTrace(sModule,"DIAG: addMBean(s) took "+(endTime-startTime) + " uS");
                  }
                  // DIAG STOP
                } catch (Exception e) { ; }
            }
        }
        if (isDebugEnabled) 
        {
          // Total across every server handled in this call.
          debugTrace(sModule,"DIAG: addedBeans = "+ addedBeans);
        }
    }
    
    /**
     * Hot configuration property controlling whether all MBean servers are periodically re-discovered:
     * com.dorratra.introcope.agent.jmx.syncWithAllMbeanServersForcibly=true|false
     *
     */
    final static class MBeanForcedPollingEnabledProperty extends BooleanConfigurationProperty {
        /**
         * Reads the static fAgent rather than instance state, so it relies on an adaptor
         * constructor having already assigned that field.
         */
        public MBeanForcedPollingEnabledProperty(final IAgent agent) {
            super(kSyncWithAllMbeanServersForcibly, Boolean.FALSE,fAgent.IAgent_getModuleFeedback(), sModule, fAgent.IAgent_getStringLocalizer());
        }
        
        public void set(final Object newValue) {
            // Casts to Boolean, so a value of another type throws ClassCastException. The new
            // value is seen at the next findAndAddMBeans check.
            fSyncWithAllMbeanServersForcibly = ((Boolean) newValue).booleanValue();
         }
    }
    
    /**
     * Runs under the adaptor monitor through findServersAndPollViews. For each view, update
     * returning true keeps the data. False clears the view but keeps it for the next cycle. A
     * throw destroys the view and removes it. All other counters here are diagnostics only.
     */
    private void pollViews() {
        long accumulatedFailTime = 0;
        long accumulatedExceptionTime = 0;
        long longestTime = 0;
        // 0 means not yet set. For times 5, 0 and 3 in order: 5 is taken, 0 is taken, then 3
        // replaces the 0 because shortestTime is again 0.
        long shortestTime = 0;
        String longestName = null;
        String shortestName = null;

        int totalIterations = 0;
        int totalObjectsIterated = 0;
        int transientFailures = 0;
        int exceptionFailures = 0;
        int objectNameRemovals = 0;
        int pollSkips = 0;
        int totalViews = 0;
        boolean isDebugEnabled = isDebugEnabled(sModule);
        boolean isTraceEnabled = fAgent.IAgent_getModuleFeedback().isTraceEnabled();
        Iterator objectNameItr = fViewsHashMap.keySet().iterator();
        while (objectNameItr.hasNext()) {
            Object objName = objectNameItr.next();
            Set viewsHash = (Set) fViewsHashMap.get(objName);
            Iterator iterator = viewsHash.iterator();
            // DIAG START
            if (isTraceEnabled)
            {
                fAgent.IAgent_getModuleFeedback().trace(sModule, "DIAG: viewsHash " + objName.toString() +" has "+viewsHash.size());
            }
            totalViews += viewsHash.size();
            totalObjectsIterated++;
            // DIAG STOP

            while (iterator.hasNext()) {
                totalIterations++;
                IJMXDataView view = (IJMXDataView) iterator.next();

                try {
                    // Returns false for data that is missing this cycle; this path does not count
                    // as an error.
                    final boolean didWork = view.IJMXDataView_update();
                    //DIAG START
                    long timeTaken = view.getLastPollTime();
                    if(timeTaken > longestTime) 
                    {
                    	longestTime = timeTaken;
                    	longestName = view.getFullMetricName();
                    }
                    if ((timeTaken < shortestTime) || (shortestTime == 0))
                    {
                    	shortestTime = timeTaken;
                    	shortestName = view.getFullMetricName();
                    }

                    //DIAG STOP
                    if (!didWork) {
                        if (isDebugEnabled) 
                        {
                            debugTrace(sModule,"JMX data unavailable for '" + view.getFullMetricName() + "', this may be a transient failure");
                            // DIAG START
                            debugTrace(sModule,"DIAG: Total poll count: "+view.getPollCount()+" SuccessfulPollCount: "+view.getSuccessfulPollCount()+" and took "+timeTaken + " uS");
                            accumulatedFailTime += timeTaken;
                            // DIAG STOP
                        }
                        // Clearing rather than destroying keeps the view in its set, so it is
                        // retried on the next heartbeat tick.
                        view.IJMXDataView_clear();
                        transientFailures++;
                    } else {
                        if (isTraceEnabled) {
                            fAgent.IAgent_getModuleFeedback().trace(sModule, "JMX data available for '" + view.getFullMetricName());
                        }
                        // Counts updates that reported success but skipped the actual poll.
                        if (view.wasLastPollSkipped()) {
                            pollSkips++;
                        }
                    }
                } catch (Throwable t) {
                    //DIAG START
                    long timeTaken = view.getLastPollTime();
                    accumulatedExceptionTime += timeTaken;
                    if(timeTaken > longestTime) 
                    {
                        longestTime = timeTaken;
                        longestName = view.getFullMetricName();
                    }
                    if ((timeTaken < shortestTime) || (shortestTime == 0))
                    {
                        shortestTime = timeTaken;
                        shortestName = view.getFullMetricName();
                    }
                    //DIAG STOP
                    
                    // really an exception here is a strong sign of trouble. (a transient problem would be a false return from the update call)
                    // we could move a number of these message to verbose level in order to reduce the noise.
                    // DIAG START
                    if (isDebugEnabled) {debugTrace(sModule,"Error getting MBean info, this may be a transient failure '"+ view.getFullMetricName() + "' "+ t.toString());}
                    // DIAG STOP
                    if (isTraceEnabled) {
                        fAgent.IAgent_getModuleFeedback().trace(sModule, view.getFullMetricName(), t);
                    }

                    // The view is destroyed before removal so its resources are released.
                    // iterator.remove avoids a ConcurrentModificationException on the set being
                    // walked.
                    view.IJMXDataView_destroy();
                    iterator.remove();
                    exceptionFailures++;
                }
            }
            // DIAG START
            if (viewsHash.isEmpty()) 
            {
              if (isDebugEnabled) 
                debugTrace(sModule,"DIAG: clear for '"+objName.toString() + "'");
              // The name is removed without being added to fEmptyViewsHashMap, so a later forced
              // query or registration notification can build its views again.
              objectNameItr.remove();
              objectNameRemovals++;
            }
            // DIAG STOP
            
        }
        // DIAG START
        if (isDebugEnabled) 
        {
          // Summary for this cycle, logged only at debug level or when debug output is forced to
          // info.
          debugTrace(sModule,"DIAG: total viewsHash = "+ totalViews);
          debugTrace(sModule,"DIAG: longest poll = "+ longestTime + " uS " + longestName);
          debugTrace(sModule,"DIAG: shortest poll = "+ shortestTime + " uS " + shortestName);
          debugTrace(sModule,"DIAG: total poll time for transient fails = "+accumulatedFailTime + " uS");
          debugTrace(sModule,"DIAG: total poll time for exception fails = "+accumulatedExceptionTime + " uS");
          debugTrace(sModule,"DIAG: total object iterations = "+ totalObjectsIterated);
          debugTrace(sModule,"DIAG: total view iterations = "+ totalIterations);
          debugTrace(sModule,"DIAG: transientFailures = "+ transientFailures);
          debugTrace(sModule,"DIAG: exceptionFailures = "+ exceptionFailures);
          debugTrace(sModule,"DIAG: objectNameRemovals = "+ objectNameRemovals);
          debugTrace(sModule,"DIAG: pollSkips = "+ pollSkips);
        }
        // DIAG STOP
    }

    /**
     * Runs on the shared async queue for a registration notification. It chooses between the same
     * three modes as setContextAndPoll, but logs at info instead of debug.
     */
    private void addMBean2(final ObjectName objectName, final MBeanServer server) {
        // the privileged method of the configured security class is looked up and invoked via reflection
        if (fAccessControlContext != null) {
            AccessController.doPrivileged(new AddMBeanAction(objectName,  server), fAccessControlContext);
        } else if (fSubject == null) {
            // No security context: the add runs directly on the queue thread.
            addMBean(objectName,  server);
        } else {
            try {
                Class subjectClass = null;
                subjectClass = Class.forName("javax.security.auth.Subject");
                
                //we should have an instance of javax.security.auth.Subject
                if (subjectClass.isInstance(fSubject)) {
                    //we need the doAs security class to use the Subject
                    
                    if ((fSecurityClassName != null) && (fPrivelegedMethodName != null)) {
                        fAgent.IAgent_getModuleFeedback().info(sModule, "Found Subject = " + ((Subject) fSubject).getPrincipals());
                        
                        Class securityClass = Class.forName(fSecurityClassName);
                        // Reuses the Method cached by setContextAndPoll or removeMBean2 when one
                        // is already present.
                        if (fPrivelegedMethod == null) {
                            fPrivelegedMethod = securityClass.getMethod(fPrivelegedMethodName, 
                                                                        subjectClass, 
                                                                        PrivilegedAction.class);
                        }
                        // A new action is built per notification so each call carries its own name
                        // and server.
                        fPrivelegedMethod.invoke(null, 
                                                 new Object[] {fSubject, new AddMBeanAction(objectName, server)}); 
                        debugTrace(sModule, "Successfully invoked javax.security.auth.Subject.doAs(subject, AddMBeanAction)");
                    }
                } else { 
                    fAgent.IAgent_getModuleFeedback().info(sModule, "Got a Subject not an instance of javax.security.auth.Subject");
                }
                
            } catch (Throwable t) {
                // Failures are logged at info and dropped. That MBean then gets views only if a
                // later forced query reaches it.
                fAgent.IAgent_getModuleFeedback().info(sModule, "Unable to determine credentials, caught Throwable: ", t);
            }
        }
    }

    /**
     * Mirror of addMBean2 for unregistration notifications, routing to removeMBean through
     * RemoveMBeanAction.
     */
    private void removeMBean2(final ObjectName objectName, final MBeanServer server) {
        // the privileged method of the configured security class is looked up and invoked via reflection
        if (fAccessControlContext != null) {
            AccessController.doPrivileged(new RemoveMBeanAction(objectName,  server), fAccessControlContext);
        } else if (fSubject == null) {
            // Direct removal on the queue thread when there is neither an access context nor a
            // Subject.
            removeMBean(objectName,  server);
        } else {
            try {
                Class subjectClass = null;
                subjectClass = Class.forName("javax.security.auth.Subject");
                
                //we should have an instance of javax.security.auth.Subject
                if (subjectClass.isInstance(fSubject)) {
                    //we need the doAs security class to use the Subject
                    
                    if ((fSecurityClassName != null) && (fPrivelegedMethodName != null)) {
                        fAgent.IAgent_getModuleFeedback().info(sModule, "Found Subject = " + ((Subject) fSubject).getPrincipals());
                        
                        Class securityClass = Class.forName(fSecurityClassName);
                        if (fPrivelegedMethod == null) {
                            fPrivelegedMethod = securityClass.getMethod(fPrivelegedMethodName, 
                                                                        subjectClass, 
                                                                        PrivilegedAction.class);
                        }
                        // The same cached Method and Subject are used as for adds and polls.
                        fPrivelegedMethod.invoke(null, 
                                                 new Object[] {fSubject, new RemoveMBeanAction(objectName, server)}); 
                        debugTrace(sModule, "Successfully invoked javax.security.auth.Subject.doAs(subject, RemoveMBeanAction)");
                    }
                } else { 
                    fAgent.IAgent_getModuleFeedback().info(sModule, "Got a Subject not an instance of javax.security.auth.Subject");
                }
                
            } catch (Throwable t) {
                fAgent.IAgent_getModuleFeedback().info(sModule, "Unable to determine credentials, caught Throwable: ", t);
            }
        }
    }
    
    /**
     * Returns true only when a new non-empty view set was stored. It is synchronized, and the
     * helper methods it calls are synchronized too. Re-entry on the same monitor is allowed, so
     * the checks and the store see one consistent state.
     */
    private synchronized boolean addMBean(final ObjectName objectName, final MBeanServer server) {
        boolean isDebugEnabled = isDebugEnabled(sModule);
        final String domain = objectName.getDomain();
        
        // The adaptor's own domain is never discovered, so it never polls itself.
        if (domain != null && getIntroscopeProtocolAdaptorDomain().equals(domain)) {
            // Never discover our own mbeans.
            return false;
        } else if (objectName.isPattern()) {
            return false;
        } else if (objectName.equals(fDelegateObjectName)) {
            return false;
        } else if (haveAlreadySeenObjectName(objectName)) {
            return false;
        } else if (haveAlreadySeenObjectNameWithEmptyViews(objectName)) {
            return false;
        }

        if (isDebugEnabled) {debugTrace(sModule,"DIAG: adding '"+objectName.toString() + "'");}
        
        // The resource name comes from the primary converter, or from the fallback when the
        // primary cannot convert.
        String resourceName = getIntroscopeResourceName(objectName);

        // get MBeanInfo
        MBeanInfo beanInfo = null;
        try {
            // On failure, the name is not recorded as empty, so a later query can try it again.
            beanInfo = server.getMBeanInfo(objectName);
        } catch (Exception e) {
            if (isDebugEnabled) debugTrace(sModule,"Error getting MBeanInfo",e);
            return false;
        }
        if (beanInfo == null) {
            if (isDebugEnabled) {debugTrace(sModule,"DIAG: no bean info for '"+objectName.toString());}
            return false;
        }

        MBeanAttributeInfo[] attInfo = beanInfo.getAttributes();
        if (attInfo == null) {
            if (isDebugEnabled){debugTrace(sModule,"DIAG: no bean attributes for '"+objectName.toString());}
            return false;
        }
        
        // DIAG START
        if (isDebugEnabled)
        {
            MBeanNotificationInfo[] notificationList = beanInfo.getNotifications();
            if(notificationList != null) 
            {
                for (int notificationIndex = 0; notificationIndex < notificationList.length; notificationIndex++)
                {
                    debugTrace(sModule,"DIAG: notification info for '"+objectName.toString()+"' has "+notificationList[notificationIndex].toString());
                }
            }
        }
        // DIAG STOP
        
        Set viewsSet = new HashSet(); 
        for (int attributeIndex=0;attributeIndex<attInfo.length;attributeIndex++) {
            
            // Write-only attributes are skipped.
            if (attInfo[attributeIndex].isReadable()) {

                String attName = attInfo[attributeIndex].getName();
                String attType = attInfo[attributeIndex].getType();

                if ((attName != null) && (attType != null)) {
                    // Metric name is the resource name, a colon, then the attribute name, after
                    // trailing whitespace is handled by ANameConverter. For example, resource
                    // "A|B" and attribute "Count" give "A|B:Count".
                    StringBuffer tmpName = new StringBuffer(resourceName);
                    tmpName.append(':');
                    tmpName.append(attName);
                    ANameConverter.replaceTrailingWhitespace(tmpName);
                    String fullIntroscopeMetricName = tmpName.toString();
                    // Both decisions are made on the full metric name plus the bare attribute
                    // name.
                    boolean bShouldPollMetric = shouldPollMetric(fullIntroscopeMetricName,attName); 
                    boolean bShouldPollRateCounterMetric = false; 
                    
                    bShouldPollRateCounterMetric = shouldPollRateCounterMetric(fullIntroscopeMetricName,attName);
                    if(bShouldPollMetric || bShouldPollRateCounterMetric) {
                        try{                            
                            // The JSR77 path is taken only when the shared interpreter is
                            // available and accepts this attribute type.
                            if (interpreterJSR77.isAvailable() && interpreterJSR77.isQualified(attType)) {
                            	// The root is everything before the last colon. "A|B:Count" gives
                            	// "A|B", while an attribute named "x:y" gives "A|B:x" because its
                            	// own colon is the last one.
                            	int colonPos = fullIntroscopeMetricName.lastIndexOf(":");
                                String rootIntroscopeMetricName;
                            	if(colonPos < 0) {
                            		rootIntroscopeMetricName = fullIntroscopeMetricName;
                            	} else {
                            		rootIntroscopeMetricName = fullIntroscopeMetricName.substring(0, colonPos);
                            	} 
                            	IJMXDataView view = null;
                            	if (!haveAlreadySeenObjectName(objectName)) {
                        		    if(bShouldPollMetric) {
                        				view = new MBeanInterpreterJMXDataView(fAgent, objectName, server, attName, 
                        						rootIntroscopeMetricName, interpreterJSR77, false);
                        				if (view != null) {
                        					if (isDebugEnabled) debugTrace(sModule,"DIAG: new polled MBeanInterpreterJMXDataView + "+ fullIntroscopeMetricName);
                        					viewsSet.add(view);
                        				}
                        		    }
                        		    if(bShouldPollRateCounterMetric) {
                        		    	// The rate view's root gains the suffix, for example
                        		    	// "A|B_rate (per interval)". The final true marks the view
                        		    	// as a rate counter.
                        		    	rootIntroscopeMetricName = rootIntroscopeMetricName + kRateCounterExtension;
                                		view = new MBeanInterpreterJMXDataView(fAgent, objectName, server, attName, 
    	                            			rootIntroscopeMetricName, interpreterJSR77, true);
                                		if (view != null) {
                                			if (isDebugEnabled) debugTrace(sModule,"DIAG: new rate counter MBeanInterpreterJMXDataView + "+ fullIntroscopeMetricName);
                                			viewsSet.add(view);
                                		}
                        		    }                           				
                            	}
                            } else {
                                // Legacy path: names containing "|JSR77|" are skipped only when
                                // legacy collection is disabled.
                                boolean isLegacyJSR77 = fullIntroscopeMetricName.indexOf("|JSR77|") >= 0;
                                if (allowLegacyJSR77 || !isLegacyJSR77) {
                                    IJMXDataView view = null;
                                    if (!haveAlreadySeenObjectName(objectName)) {
                                        try{
                                            if (bShouldPollMetric) {
                                                view = DataViewFactory.createView(fAgent, objectName, attType, attName, server, fullIntroscopeMetricName, fExcludeStringMetrics, false);
                                                if(view != null)
                                                {
                                                    // DIAG START
                                                    if (isDebugEnabled) {debugTrace(sModule,"DIAG: new legacy polled view ("+attType + ") "+ fullIntroscopeMetricName);}
                                                    // DIAG STOP
                                                     viewsSet.add(view);
                                                }
                                            }
                                            if (bShouldPollRateCounterMetric) {
                                                // The suffix is appended to the variable itself. For
                                                // example, "A|B:Count" becomes "A|B:Count_rate (per
                                                // interval)", and that suffixed name also appears in
                                                // any error reported below.
                                                fullIntroscopeMetricName += kRateCounterExtension;
                                                view = DataViewFactory.createView(fAgent, objectName, attType, attName, server, fullIntroscopeMetricName, fExcludeStringMetrics, true);
                                                if(view != null)
                                                {
                                                    // DIAG START
                                                    if (isDebugEnabled) {debugTrace(sModule,"DIAG: new legacy rate counter polled view ("+attType + ") "+ fullIntroscopeMetricName);}
                                                    // DIAG STOP
                                                     viewsSet.add(view);
                                                }
                                            }
    					                } catch(AccumulatorAlreadyExistsException ae) {
    						                if(isDebugEnabled) debugTrace(sModule, ae.getLocalizedMessage());
                                        }    
                                    }
                                }                                
                            }                            
                        } catch(Exception e) {
                            IStringLocalizer localizer = fAgent.IAgent_getStringLocalizer();
    	                    String message = localizer.IStringLocalizer_getFormattedLocalizedString("Agent_JMX_Could_Not_Create_View_Message",
    	                		fullIntroscopeMetricName, objectName.toString() + " " + attName + " " + attType);
    						fAgent.IAgent_safeReportError(message, e);
                        }
                    }
                }
                else
                {
                  // DIAG START
                  if (isDebugEnabled){debugTrace(sModule,"DIAG: attribute name or type was null " + attName + " : " + attType);}
                  // DIAG STOP
                }
            }            
        }
        
        // No view was produced, so the name is recorded as empty and skipped until removeMBean
        // clears it.
        if (viewsSet.size()==0){
            if (isDebugEnabled) {debugTrace(sModule,"DIAG: adding empty viewsSet for:"+ objectName);}
            addEmptyView(objectName); // hash them by object name so we know not to try this again
            return false;
        }
        else{
            // Only the first set stored for a name is kept; a second call for the same name
            // returns false.
            return addViews(objectName,viewsSet);
        }      
    }

    /**
     * Rules in order: the ignore list rejects first, an empty filter list accepts all, and
     * otherwise any matching filter accepts.
     */
    private boolean shouldPollMetric(String metricName, String attName) {
        Assertion.wilyAssert(false);
        Assertion.wilyAssert(false);
        // ignored attributes are never polled
        if (fIgnoreAttributes.contains(attName)) return false;
        
        if (fFilters.length == 0) {
            return true;
        }
        for (int i=0;i< fFilters.length;i++) {
            Filter filter = fFilters[i];
            if (filter.matches(metricName)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns false when rate counters are switched off globally. Empty rate filters copy the
     * plain decision. Non-empty rate filters are checked on their own without the ignore list, so
     * an ignored attribute matching a rate filter still gets a rate view.
     */
    private boolean shouldPollRateCounterMetric(String metricName, String attName) {
        Assertion.wilyAssert(false);
        if (!JMXDelegatingService.sIsJMXRateCounterEnabled) {
            return false;
        }
        
        if (fRateCounterFilters.length == 0) {
            return shouldPollMetric(metricName, attName);
        }
        
        for (int i=0;i< fRateCounterFilters.length;i++) {
            Filter filter = fRateCounterFilters[i];
            if (filter.matches(metricName)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Prefers the primary converter whenever it reports it can convert the name.
     */
    private String getIntroscopeResourceName(final ObjectName on) {
        String result = null;
        if( fPrimaryNameConverter.IMBeanNameConverter_canConvert(on) )
        {
          result = fPrimaryNameConverter.IMBeanNameConverter_convert(on);
        }
        else
        {
          Assertion.wilyAssert(false);
          result = fSecondaryNameConverter.IMBeanNameConverter_convert(on);
        }
        return result;
    }



    /**
     * Stores only when the name is absent and reports whether it stored.
     */
    private synchronized boolean addViews(final ObjectName on,final Set viewsSet) {
        if (!haveAlreadySeenObjectName(on)) {
            Assertion.wilyAssert(false);
          fViewsHashMap.put(on, viewsSet);
          return true;
        }
        return false;
    }

    /**
     * The null value makes the map act as a set; the boolean reports whether the name was new.
     */
    private synchronized boolean addEmptyView(final ObjectName on) {
        if (!haveAlreadySeenObjectNameWithEmptyViews(on)) {
            fEmptyViewsHashMap.put(on, null);
            return true;
        }
        return false;
    }

    /**
     * Returns the removed view set, or null if the name had none. The cast holds because addMBean
     * always stores a HashSet.
     */
    private synchronized HashSet removeViews(final ObjectName on) {
        Assertion.wilyAssert(false); 
        return (HashSet) fViewsHashMap.remove(on);
    }

    /**
     * Removes the name's marker and returns the stored value.
     */
    private synchronized HashSet removeEmptyViews(final ObjectName on) {
        Assertion.wilyAssert(false);
        return (HashSet) fEmptyViewsHashMap.remove(on);
    }

    /**
     * Synchronized like the maps' other accessors, so callers outside the monitor still see a
     * consistent map.
     */
    private synchronized boolean haveAlreadySeenObjectName(final ObjectName on) {
        return fViewsHashMap.containsKey(on);
    }

    private synchronized boolean haveAlreadySeenObjectNameWithEmptyViews(final ObjectName on) {
        return fEmptyViewsHashMap.containsKey(on);
    }

    /**
     * Clears the name from both maps, so an MBean registered again under the same name is
     * discovered afresh. Every view it held is destroyed.
     */
    private synchronized void removeMBean(final ObjectName on,MBeanServer server) {
        boolean isDebugEnabled = isDebugEnabled(sModule);
        boolean isTraceEnabled = fAgent.IAgent_getModuleFeedback().isTraceEnabled(sModule);
        final HashSet views = removeViews(on);
        final HashSet emptyViews = removeEmptyViews(on);
        if (views != null)
        {
          if (isDebugEnabled) {debugTrace(sModule,"DIAG: removeMBean " + (on!=null?on.toString():"null object") +" with "+views.size()+" views");}
          for (Iterator iterator = views.iterator(); iterator.hasNext();) {
              IJMXDataView view = (IJMXDataView) iterator.next();
              // DIAG START
              if (isTraceEnabled){fAgent.IAgent_getModuleFeedback().trace(sModule,"DIAG: removeMBean removing view "+view.getFullMetricName()+"  "+views.size());}
              // DIAG STOP
              view.IJMXDataView_destroy();
              // Empties the detached set after each view is destroyed.
              iterator.remove();
          }
        }
        if (emptyViews != null)
        {
          if (isDebugEnabled) {debugTrace(sModule,"DIAG: removeMBean " + (on!=null?on.toString():"null object") +" with no view set");}
          for (Iterator iterator = emptyViews.iterator(); iterator.hasNext();) 
          {
            iterator.remove();
          }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////
    // inner class to receive notifications when MBeans are added and removed from the platform.
    
    private final class IntroscopeNotificationListener implements NotificationListener 
    {
        /**
         * Runs on the thread that delivers the server's notification. Work is only queued here, so
         * this thread does not itself take the adaptor monitor that polls hold.
         */
        public void handleNotification (final Notification notification, final Object server) 
        {
            
            try
            {
                boolean isDebugEnabled = isDebugEnabled(sModule); 
                Assertion.wilyAssert(false); 
                Assertion.wilyAssert(false); 
                
                // Only server registration events lead to work; every other notification is just
                // logged at debug.
                if (notification instanceof MBeanServerNotification) 
                {
                    final MBeanServerNotification mbsn = (MBeanServerNotification)notification;
                    
                    if (mbsn.getType().equals(MBeanServerNotification.REGISTRATION_NOTIFICATION)) 
                    {
                        if (isDebugEnabled) {debugTrace(sModule,"DIAG: MBeanServerNotification.REGISTRATION_NOTIFICATION");}
                        // Registration queues an add. Unregistration, in the branch below, queues
                        // a removal in the same way.
                        fAgent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(
                                new ASimpleExecutableItem() {
                                public void IExecutableItem_execute() {
                                    // The server argument is the handback given when the listener
                                    // was added in findAndAddMBeans.
                                    addMBean2(mbsn.getMBeanName(), (MBeanServer)server);
                                }
                            });
                    } else if (notification.getType().equals(MBeanServerNotification.UNREGISTRATION_NOTIFICATION)) {
                        // DIAG START
                        if (isDebugEnabled) {debugTrace(sModule,"DIAG: MBeanServerNotification.UNREGISTRATION_NOTIFICATION");}
                        // DIAG STOP
                        fAgent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(
                                new ASimpleExecutableItem() {
                                public void IExecutableItem_execute() {
                                    removeMBean2(mbsn.getMBeanName(), (MBeanServer)server);
                                }
                        });
                    } else {
                        if (isDebugEnabled) {debugTrace(sModule,"DIAG: MBeanServerNotification = " + mbsn.getType());}
                    } 
                } else {
                    if (isDebugEnabled)
                    { 
                        if (notification instanceof AttributeChangeNotification)
                        {
                            debugTrace(sModule,"DIAG: JMX Notification AttributeChangeNotification from "+notification.getSource().toString());
                        }
                        else if (notification instanceof MonitorNotification )
                        {
                            debugTrace(sModule,"DIAG: JMX Notification MonitorNotification from "+notification.getSource().toString());
                        }
                        else if (notification instanceof RelationNotification )
                        {
                            debugTrace(sModule,"DIAG: JMX Notification RelationNotification from "+notification.getSource().toString());
                        }
                        else if (notification instanceof TimerNotification )
                        {
                            debugTrace(sModule,"DIAG: JMX Notification TimerNotification from "+notification.getSource().toString());
                        }
                        else if (notification instanceof Notification )
                        {
                            debugTrace(sModule,"DIAG: JMX Notification - javax.management.Notification from "+notification.getSource().toString());
                            debugTrace(sModule,"DIAG: JMX Notification - javax.management.Notification value "+notification.getMessage().toString());
                        }
                        else
                        {
                            debugTrace(sModule,"DIAG: JMX Notification UNKNOWN!"+notification.getClass().toString());
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                // The nested try keeps a failure while reporting from escaping back into the MBean
                // server.
                try
                {
                    fAgent.IAgent_safeReportError(fAgent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_JMX_Error_Handling_Notification_Message"), t);
                }
                catch (Throwable e) {
                    
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // inner heartbeat class

    private final class IntroscopeProtocolAdaptorHeartbeatBehavior implements ITimestampedRunnable {
        public void ITimestampedRunnable_execute(final long dummy) {
            // The timestamp is ignored; each tick runs the full discovery and poll cycle.
            setContextAndPoll();
        }
    }
    
    /**
     * Invoked periodically by the common heartbeat; each call allows the next poll to run a forced
     * re-discovery of all MBean servers when that is enabled.
     *
     */
    private final class MBeanForcedDiscoveryControllingService implements ITimestampedRunnable {
        public void ITimestampedRunnable_execute(final long dummy) {
            
            // Grants one forced discovery, which the next poll may use if the hot flag is on.
            fCanRunForcedDiscovery = true;
            // DIAG START
            long interval = dummy - fLastTime;
            // On the first tick the interval is reported as 0. Afterwards, for example, ticks at
            // 1000000 and 1300000 give 300000.
            if (fLastTime == 0L) {
                interval = 0L;
            }
            
            if (isDebugEnabled(sModule))
            {
                debugTrace(sModule,"DIAG: MBeanForcedDiscoveryControllingService called - fCanRunForcedDiscovery = "+
                           fCanRunForcedDiscovery+"("+interval +" mS)");
            }
            // Kept in a static field, so all instances share the previous tick time.
            fLastTime = dummy;
            // DIAG STOP
            
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////
    // debug feedback support
    
    boolean fForceDebugToInfo = false;
    
    /**
     * True when debug output is forced to info or the module's debug level is on. The parameter
     * hides the static field of the same name.
     */
    boolean isDebugEnabled(final Module sModule){
      if(fForceDebugToInfo || fAgent.IAgent_getModuleFeedback().isDebugEnabled(sModule)){ return true;}
      return false;
    }
    
    void debugTrace(final Module module,final String string){
      // When forced, messages go out at info level, so the diagnostic lines appear without
      // enabling debug.
      if(fForceDebugToInfo) { fAgent.IAgent_getModuleFeedback().info(module, string);}
      else {fAgent.IAgent_getModuleFeedback().debug(module, string);}
    }
    
    void debugTrace(final Module module,final String string, final Throwable t){
      if(fForceDebugToInfo) { fAgent.IAgent_getModuleFeedback().info(module, string, t);}
      else {fAgent.IAgent_getModuleFeedback().debug(module, string, t);}
    }
    
    void debug_ForceDebugAtInfo(boolean pForceInfo)
    {
      // Affects every later isDebugEnabled and debugTrace call on this instance.
      fForceDebugToInfo= pForceInfo;
    }

    IMBeanNameConverter debug_getSecondaryNameConverter()
    {
      return fSecondaryNameConverter;
    }

    int debug_getNumberOfMBeans()
    {
      // Counts only names that currently have views; names in the empty-view map are not included.
      return fViewsHashMap.size();
    }

    int debug_getNumberOfViewsForMBean( final ObjectName on, final MBeanServer server)
    {
      // Expects on to currently have a view set. For an unmapped name, get returns null and the
      // size call throws NullPointerException.
      final HashSet views = (HashSet) fViewsHashMap.get(on);
      return views.size();
    }

    boolean debug_locatedMBeanServer(final MBeanServer server)
    {
      // True once findAndAddMBeans has seen the server, even if adding its listener failed.
      return fServersHashSet.contains(server);
    }

    int debug_getNumberLocatedMBeanServers()
    {
      return fServersHashSet.size();
    }

    void debug_parseConfigProperties(IndexedProperties props)
    {
      // Replaces the filters, ignore set and converters in place. Views that already exist keep
      // the names and filtering they were built with.
      parseConfigProperties(props);
    }

    boolean debug_shouldPollMetric(String fullIntroscopeMetricName)
    {
      // With a null attribute name, only the filters decide, unless null was put on the ignore
      // list.
      return shouldPollMetric(fullIntroscopeMetricName,null);
    }

    void debug_findServersAndPollViews()
    {
      // Runs the same path as a heartbeat tick, including the loader swap and privileged mode.
      setContextAndPoll();
      
    }

    void debug_DumpViewsStats()
    {
      // Called directly, so unlike the periodic dump it does not hold the adaptor monitor.
      DumpViewsStats();
    }
}
