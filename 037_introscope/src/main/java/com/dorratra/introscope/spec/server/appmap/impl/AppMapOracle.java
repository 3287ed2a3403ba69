package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.connection.IServerConnectionNotification;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.enterprise.IServerConnectionObserver;
import com.dorratra.introscope.agent.environment.EnvironmentAdministrator;
import com.dorratra.introscope.agent.trace.ITraceSupport;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppDef;
import com.dorratra.introscope.appmap.agent.trace.AppMapNameHelperFactory;
import com.dorratra.introscope.appmap.agent.trace.IAppMapNameHelper;
import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.introscope.spec.agent.beans.appmap.IOwnerRepository;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.IAppMapStackCollectDataStructure;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.adt.IAgedSet;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;
import com.dorratra.util.properties.hot.LongConfigurationProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class is only used on the agent side and represents a link between
 * the low-level aspects of ECAgent and the higher level aspects of AppMap.
 * 
 * The following responsibilities are given to it:
 * 1) evaluation of uniqueness of a candidate with all further consequences.
 * 2) lookup of names and other constants used in AppMap definition
 * 3) Support for environment variables sending
 * 4) Aging notion for all objects stored forever in AppMap.
 * 
 */
public abstract class AppMapOracle extends AIsengardBean 
    implements IAppMapDecisionSupportBean, ITraceSupport
{
	/* set up "agent set" flag array */
	private final int[] kHasBeenSet = new int[1];
	/**
	 * Any nonzero value in kHasBeenSet[0] marks the agent as set. The value stored is kSetValue.
	 */
	private static int kSetValue = 1;

	/**
	 * every 30 seconds send system characteristics to AppMap
	 */
	private static final int kSendEnvironmentCycleTime = 30000;
	
	protected AppMapOracle() 
        {
        }

        @Override
        public void activate() throws Exception 
        {
        }
        
	/**
	 * If the agent has already been set, this is a no-op.
	 * 
	 * @param agent -- The agent that will be used to support the creation
	 * of transaction decision support objects
	 */
	public boolean setAgent(IAgent agent)
	{
	    // The lock is the final one-slot array, so only the first call stores the agent and starts
	    // aging. Later calls return false and keep the agent they found. fAgent is volatile, so
	    // readers see it without taking this lock.
	    synchronized (kHasBeenSet)
	    {
    		if(kHasBeenSet[0] == 0)
    		{
    			kHasBeenSet[0] = kSetValue;
    			fAgent = agent;
    	                // startAging runs while the lock is held, so aging structures, the aging
    	                // property and the environment behaviors are created at most once per
    	                // oracle.
    	                startAging(fAgent);
    			return true;
    		}

	    }
		
		return false;
	}

     /**
      * Start aging common validation logic.
      */

	private void startAging(IAgent agent) 
	{
		initializeAgingStructures(agent);
		fEdgeAgingProperty = new EdgeAgingConfigurationProperty(agent);
		// fEdgeAgingProperty must exist before it is added to the configuration manager.
		// getEdgeAging reads it once an agent is set.
		getAgent().IAgent_getConfigurationManager().add(fEdgeAgingProperty, true);
		IntervalHeartbeat configHeartbeat = getAgent().IAgent_getConfigHeartbeat();
		if(configHeartbeat != null) 
		{
            // The behavior instance is not stored here. It is built with this oracle, the config
            // heartbeat and 1000.
            new AppMapAgingFetchBehavior(this, configHeartbeat, 1000, "Fetch behavior for app map");
		}
		else
		{
			// Without a config heartbeat the fetch behavior is skipped and only a debug message is
			// written. Environment setup still runs.
			getAgent().IAgent_getModuleFeedback().debug("No heartbeat available. This should happen in tests only");
		}
		// Environment setup comes last and reads fAgent, which is already assigned at this point.
		initializeEnvironmentPropertiesListenersAndBehavior();
	}
     /**
      * Initializes structures common to aging. Implemented by descendants.
      */
	
	protected abstract boolean initializeAgingStructures(IAgent agent);

    /**
	 * Returns the agent for this oracle.
	 * Agent may have been set by another thread so synchronization is required.
	 * 
	 * @return agent that was set for this agent of it was set, <code>null</code> otherwise
	 * 
	 */
	
    protected IAgent getAgent()
	{
		return fAgent;
	}
    
    /**
     * @return true if decisions about anything should not be made
     */
    
    protected boolean shouldNotRun() 
    {
        // fAgent is null until setAgent succeeds. Every evaluate, revert and aging method returns
        // early until then.
        if(fAgent == null)
         return true;
        else return false;
    } 
	
	
    /* (non-Javadoc)
     * @see com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean#getCurrentOwnerList(java.lang.String)
     */
    
    /**
     * Gets the name helper for a specific needs and applies a current list of owners.
     */
    public IOwnerRepository getCurrentOwnerList(String ownerType) 
    {
    	if(shouldNotRun())
    		return null;
        // The helper is looked up per owner type on every call and applied to the shared
        // cross-process data cache.
        IAppMapNameHelper helper = AppMapNameHelperFactory.getNameHelper(getAgent(), ownerType);
        return helper.getCurrentOwnerList(getSharedProcessDataCache());
    }


    /**
     * Evaluate if components are unique and if so note they have been seen.
     */

    public boolean evaluateCrossProcessUniqueness(IUniqueCandidate component)
	{
    	if(shouldNotRun())
    		return false;
    	IAgedSet edgeMap = getCrossProcessEdgeMap();
    	// A candidate already in the set counts as not unique. Otherwise the result of addAged
    	// decides.
    	if(edgeMap.containsAged(component)) {
    		return false;
    	}
    	
		return edgeMap.addAged(component);
	}

	/**
     * Evaluate if dependency is unique and if so note that it has been seen.
     */
	
    public boolean evaluateDependencyUniqueness(IUniqueCandidate component){

    	if(shouldNotRun())
    		return false;
		IAgedSet noticedDependencies = getNoticedDependenciesMap();    	
    	if(noticedDependencies.containsAged(component)) {
    		return false;	//already there -- no action required    	
    	}
    	return noticedDependencies.addAged(component);
    	
	}
    /**
     * Evaluate if node metric is unique and if so note that it has been seen.
     */
    
    public boolean evaluateNodeMetricUniquenes(IUniqueCandidate component){

    	if(shouldNotRun())
    		return false;
	   IAgedSet noticedNodeMetrics = getNoticedMetrics();    	
    	if(noticedNodeMetrics.containsAged(component)) {
    		return false;	//already there -- no action required    	
    	}
    	return noticedNodeMetrics.addAged(component);
	}
    /**
     * Evaluates if parent - child dependency for candidaet is unique and if
     * yes notes that this combination has been seen.
     */
    
	public boolean evaluateParentChildUniqueness(IUniqueCandidate component) {
    	if(shouldNotRun())
    		return false;
	        IAgedSet set = getNoticedParentChildDependency();
	        if(set.containsAged(component)) {
	                return false;
	        }
	        return set.addAged(component);
	}
	
    /**
     * "Un-evaluate" if components are unique if those were previously seen.
     */

    public void revertCrossProcessUniqueness(IUniqueCandidate component)
	{
    	if(shouldNotRun())
    		return;
    	// A null return means the candidate was not in the set. That is only traced when tracing
    	// is enabled, never treated as an error.
    	Object removed = getCrossProcessEdgeMap().remove(component);
    	if(removed == null && getAgent().IAgent_getModuleFeedback().isTraceEnabled(kModule)) {
    		getAgent().IAgent_getModuleFeedback().trace(kModule, new StringBuffer("Could not " +
    				"find object to be removed in revertCrossProcessUniqueness").append(component).toString());
    	}
	}

	/**
     * "Un-evaluate" if dependency is unique and if so note that it has been seen.
     */
	
    public void revertDependencyUniqueness(IUniqueCandidate component){
    	
    	if(shouldNotRun())
    		return;
		Object removed = getNoticedDependenciesMap().remove(component);    	
    	if(removed == null && getAgent().IAgent_getModuleFeedback().isTraceEnabled(kModule)) {
    		getAgent().IAgent_getModuleFeedback().trace(kModule, new StringBuffer("Could not" +
    				" find obejct to be removed in revertDependencyUniqueness").append(component).toString());
    	}
    	
	}
    /**
     * "Unevaluate" if node metric is unique.
     */
    
    public void revertNodeMetricUniquenes(IUniqueCandidate component){

    	if(shouldNotRun())
    		return;
	   Object removed = getNoticedMetrics().remove(component);    	
    	if(removed == null && getAgent().IAgent_getModuleFeedback().isTraceEnabled(kModule)) {
    		getAgent().IAgent_getModuleFeedback().trace(kModule, new StringBuffer("Could not " +
    				"find obejct to be removed in revertNodeMetricUniquenes").append(component).toString());
    	}
	}
    /**
     * "Unevaluate" if parent - child dependency for candidate is unique and if
     * yes notes that this combination has been seen.
     */
    
	public void revertParentChildUniqueness(IUniqueCandidate component) {

	    // This null check on fAgent is the same test shouldNotRun makes.
	    if(fAgent == null)
            return;
	        Object removed = getNoticedParentChildDependency().remove(component);
	    	if(removed == null && getAgent().IAgent_getModuleFeedback().isTraceEnabled(kModule)) {
	    		getAgent().IAgent_getModuleFeedback().trace(kModule, new StringBuffer("Could not " +
	    				"find obejct to be removed in revertParentChildUniqueness").append(component).toString());
	    	}
	}
	
    /**
	 * Cross Process cache
	 */

	abstract protected IAgedSet getCrossProcessEdgeMap();
	
    /**
     * In some applications it is ok to have several edges between two nodes. All dependencies
     * are kept in this set.
     */
    
	abstract protected IAgedSet getNoticedDependenciesMap();
	
    /**
     * Keeps metrics that have been seen.
     */
    
    abstract protected IAgedSet getNoticedMetrics();
    
	/**
	 * Owners that declared themselves are mapped to their parent
	 */
    abstract protected IAgedSet getNoticedParentChildDependency();
    
	/**
	 * @return aging value used in all contexts where aging is needed
	 */
	
	public long getEdgeAging()
	{
		// Long.MAX_VALUE before an agent is set means nothing is aged yet.
		if(shouldNotRun())
			return Long.MAX_VALUE;
		return fEdgeAgingProperty.getAgingValue();
	}

	
	/**
	 *  @param edgeAgingValue
	 *
	 *  @return how frequently objects should be checked for expiration
	 */
	
	public long getCheckAging(long edgeAgingValue) 
	{
		// The argument is ignored when no agent is set, and Long.MAX_VALUE is returned.
		if(shouldNotRun())
			return Long.MAX_VALUE;
		// The check period is a thirtieth of the aging value, but never below 60000. With the
		// default 2,592,000,000 this gives 86,400,000. An aging of 600,000 gives 20,000, which is
		// raised to 60000.
		return Math.max(edgeAgingValue/30L, 60000);
	}

	/**
     * Keeps track of a change in edge aging.
     */

	public final class EdgeAgingConfigurationProperty extends LongConfigurationProperty
	{
		
		
		/**
		 * value that keeps the last known edge aging
		 */
		long value;
		
		
		EdgeAgingConfigurationProperty(IAgent agent) 
		{
			// The property starts from kDefaultAgingTime under the key
			// introscope.agent.appmap.aging.agingTime.
			super(kAppMapEdgeAgingProperty, new Long(kDefaultAgingTime), agent.IAgent_getModuleFeedback(),
						kModule, agent.IAgent_getStringLocalizer());
			
		}

		/**
		 * @return get value of aging. 
		 */
		
		public long getAgingValue() 
		{
			return value;
		}

		public void set(Object newValue) {
			// Any value other than a Long fails this cast with ClassCastException. Every accepted
			// change of aging also schedules a resend of the environment edge.
			value = ((Long)newValue).longValue(); 
			fShouldSendEnvironmentVariables = true; //piggyback environment variables sending on this...
		}
		
	
	}	
	
	
	/**
	 * @return cross procees data object 
	 */
	
	
	protected static SharedCrossProcessData getSharedProcessDataCache() {
	    return ComponentTracer.staticGetCrossProcessDataCache();
	}
	
	
	
	/**
	 * Unique appliaction agent to listen to (set upon binding)
	 */
	private volatile IAgent	fAgent;
	
	/**
	 * AppMap eadge aging property.
	 */
	
	public EdgeAgingConfigurationProperty  fEdgeAgingProperty;
	
	/**
	 * Default aging time for AppMap edges
	 */
	private static final long kDefaultAgingTime = 720L * 60 * 60 * 1000; //30 days
	
	/**
	 * Key to configure AppMap aging time
	 */
    
	private static final String kAppMapEdgeAgingProperty = 
			"introscope.agent.appmap.aging.agingTime";
	
	/**
	 * Module feedback for class component.
	 */
	
	protected static final Module kModule = new  Module("AppMapOracle");

    /**
     * The flag is volatile because listener callbacks, heartbeat behaviors and the aging property
     * write it outside any lock.
     */
    private volatile boolean fShouldSendEnvironmentVariables = false;
    
    /*
     * If we are not connected, every 30 seconds see if we are connected
     * If so, add listeners and post the environment.
     * If not, don't bother as we don't have anywhere to post to. 
     */
    private void initializeEnvironmentPropertiesListenersAndBehavior()
    {
        final INameChangeListener listener1 = new INameChangeListener() {

            public void INameChangeListener_nameChanged(String name)
            {
                fShouldSendEnvironmentVariables = true;
            }
            
        };
        
        final EnvironmentAdministrator.IEnvironmentChangeListener listener2 = new EnvironmentAdministrator.IEnvironmentChangeListener() {

            public void environmentChanged()
            {
                fShouldSendEnvironmentVariables = true;
            }
            
        };
        
        final IServerConnectionObserver observer = new IServerConnectionObserver() {

            public void agentControlAddTTFilter(ITransactionTraceFilter frontEndTTFilter)
            {}

            public void agentControlRemoveTTFilter(ITransactionTraceFilter frontEndTTFilter)
            {}

            public void agentControlSetReportingState(boolean endisable)
            {}

            public void agentControlStartReportingMetric(AgentMetric metric)
            {}

            public void agentControlStopReportingMetric(AgentMetric metric)
            {}

            public void serverConnected()
            {
                fShouldSendEnvironmentVariables = true;
            }

            public void serverConnectionCycleFailed(int highestFreq)
            {
                // A failed connection cycle or a disconnect cancels any pending send.
                // serverConnected or connectionUp sets the flag again.
                fShouldSendEnvironmentVariables = false;
            }

            public void serverDisconnected()
            {
                fShouldSendEnvironmentVariables = false;
            }
            
        };
        
        final IServerConnectionNotification notification = new IServerConnectionNotification() {

            public void connectionDown()
            {
                fShouldSendEnvironmentVariables = false;
            }

            public void connectionUp()
            {
                fShouldSendEnvironmentVariables = true;
            }
            
        };
       
        // Listeners and observers are registered only after a connected server is seen. Until then
        // execute returns false and nothing is registered.
        new WaitAndExecuteBehavior(fAgent.IAgent_getCommonHeartbeat(), kSendEnvironmentCycleTime, "Check Connection for Send Environment App Map Edge") {
            protected boolean execute()
            {
                IsengardServerConnectionManager m = fAgent.IAgent_getIsengardServerConnection();
                // Each link in the chain may be null. getConnectedServer() is called twice, and
                // both results must be non-null.
                if(m != null && m.getConnectedServer() != null && m.getConnectedServer().isConnected())
                {
                    fAgent.IAgent_addNameChangeListener(listener1);
                    fAgent.IAgent_addNegotiatedNameChangeListener(listener1);
                    fAgent.IAgent_getEnvironmentAdministrator().addEnvironmentChangeListener(listener2);
                    fAgent.IAgent_getIsengardServerConnection().addConnectionObserver(observer);
                    fAgent.IAgent_getIsengardServerConnection().addConnectionObserver(notification);
                    // The flag is set right after registering, so the first send happens without
                    // waiting for a listener event.
                    fShouldSendEnvironmentVariables = true;
                    return true;
                }
                return false;
            }
        };
        
        
        // This behavior always returns false. Each cycle calls
        // reportEnvironmentInformation(false), which sends only while the flag is set.
        new WaitAndExecuteBehavior(fAgent.IAgent_getCommonHeartbeat(), kSendEnvironmentCycleTime, "Send Environment App Map Edge") {
            protected boolean execute()
            {
                reportEnvironmentInformation(false);
                return false;
            }
        };
    }
    
    public void reportEnvironmentInformation(final boolean force)
    {
        if(fShouldSendEnvironmentVariables || force)
        {
            // The flag is cleared before sending, so a change that arrives during the send sets it
            // again and is picked up on a later cycle.
            fShouldSendEnvironmentVariables = false;
            EnvironmentAdministrator ea = fAgent.IAgent_getEnvironmentAdministrator();
            Map properties = ea.calculateNetInterfaceProperties();
            // The same owner string names both the AppDef and the owner argument of both nodes.
            AppDef environmentOwner = AppDef.getInstance("<ENVIRONMENT_IDENTIFIERS_OWNER>");
            // The head and tail nodes are built the same way, except for their names.
            IAppMapStackCollectDataStructure startNode = getNode(null, null, null, "ENVIRONMENT_IDENTIFIERS_HEAD", "<ENVIRONMENT_IDENTIFIERS_OWNER>", "MethodClass", false, properties, environmentOwner);
            IAppMapStackCollectDataStructure endNode = getNode(null, null, null, "ENVIRONMENT_IDENTIFIERS_TAIL", "<ENVIRONMENT_IDENTIFIERS_OWNER>", "MethodClass", false, properties, environmentOwner);
            IAppMapStackCollectDataStructure edge = getEdge(environmentOwner, startNode, endNode, endNode.getOwner(), startNode.getOwner());
            
            List newList = new ArrayList();
            newList.add(edge);
                        
            boolean wasEdgeQueued = reportEdge(new ICallBackOnSent() {

                public void onSent(boolean worked)
                {
                    // A forced send that fails is not logged as an error. Only the periodic,
                    // flag-driven send reports the failure.
                    if(!worked && !force)
                    {
                        fAgent.IAgent_getModuleFeedback().error(kModule, "Unable to send environment variables to app map");
                    }
                }
                
            }, newList);
            // If reportEdge does not queue the edge, the flag is restored so the next heartbeat
            // cycle tries again.
            if(!wasEdgeQueued)
                fShouldSendEnvironmentVariables = true;
        }
    }
}
