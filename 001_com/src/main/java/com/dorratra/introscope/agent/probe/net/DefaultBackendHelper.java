/*
 * Decides, for each socket call traced inside a blamed transaction, whether that call becomes a
 * default backend with its own response-time, per-interval, stall and error metrics, or a plain
 * socket element with no metrics. The structure's submitNextCursor asks for elements through an
 * anonymous provider built in submitNextDefaultBackendCursor, which then stamps host, address and
 * port on whatever element comes back. The choice depends on three inputs: the parent blame
 * element, the thread's transaction cache, and a legacy-mode flag that setAgent reads from the
 * agent properties. setAgent must run before submitNextDefaultBackendCursor, because it is the
 * only place the structure is assigned.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.LazyMetricNameProvider;
import com.dorratra.introscope.agent.blame.TransactionCache;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.SocketTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.util.SocketUtils;
import com.dorratra.introscope.spec.metric.AgentMetric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A helper class that creates socket transaction elements
 * and the Default Backend metrics that go with them.
 */
public class DefaultBackendHelper implements ITransactionElementProvider {

    /** Singleton Instance
     */
    private static final DefaultBackendHelper kInstance = new DefaultBackendHelper();
    /** Our application agent */
    private volatile IAgent fAgent;
    /**
     * Legacy-mode switch set in setAgent from
     * introscope.agent.configuration.defaultbackends.legacy (default false, and false when the
     * agent is null). Because it is static, the latest setAgent call decides it for every caller,
     * and checkConditionsForDefaultBackend picks its rule set from it.
     */
    private static volatile boolean fOldMode;
    /**
     * Structure used to submit cursors; it stays null until setAgent runs.
     */
    private volatile WilyTransactionStructure structure;

    /**
     * Returns the singleton instance.
     *
     * @return a singleton instance
     */
    public static DefaultBackendHelper getInstance() {
        return kInstance;
    }

    /**
     * Sets the agent that this service is loaded into.
     *
     * @param agent
     *            the new IAgent.
     */
    public void setAgent(IAgent agent) {
        this.fAgent = agent;
        this.fOldMode = (fAgent == null ? false : fAgent.IAgent_getIndexedProperties().getBooleanProperty(
                "introscope.agent.configuration.defaultbackends.legacy", false));
        this.structure = WilyTransactionStructure.getInstance();
    }


    /**
     * Get a transaction element.
     *
     * @param key the metric key.
     * @param parent the transaction element parent.
     *
     * @return cursor Transaction element to use in trace on behalf of the key.
     */
    public ITransactionElement getElement(Object key,
            ITransactionElement parent) {
        // Delegates with tracer index 0 and no stack data, so in legacy mode the start-cursor
        // check in checkConditionsForDefaultBackend is skipped and only the frontend tests apply.
        return getElementOnStartTrace(key,0,null,parent);
    }

    /**
     * Get a transaction element on end trace.
     *
     * @param key the resolved metric name.
     * @param tracerIndex the metric tracer index.
     * @param data the metric data.
     * @param parent the transaction element parent.
     *
     * @return cursor Transaction element to use in trace on behalf of the key.
     */
    public ITransactionElement getElementOnEndTrace(
            Object key,
            int tracerIndex,
            IStackElement data,
            ITransactionElement parent) {
        // End of trace makes the same decision as start of trace; nothing in the outcome depends
        // on which phase called.
        return getElementOnStartTrace(key,tracerIndex,data,parent);
    }

    /**
     * Get a transaction element on start trace.
     * This is the actual processing
     *
     * @param key the resolved metric name.
     * @param tracerIndex the metric tracer index.
     * @param data the metric data.
     * @param parent the transaction element parent.
     *
     * @return cursor Transaction element to use in trace on behalf of the key.
     */
    public ITransactionElement getElementOnStartTrace(
            Object key,
            int tracerIndex,
            IStackElement data,
            ITransactionElement parent) {
        
    	// A default backend is created only when the parent is a blame element and
    	// checkConditionsForDefaultBackend agrees. In every other case, including a null parent,
    	// which fails instanceof, the result is a metric-less socket element. Callers therefore
    	// always get a SocketTransactionElement, which the casts in submitNextDefaultBackendCursor
    	// rely on.
    	SocketTransactionElement result = null;
    	String keyString = key.toString();
    	if (parent instanceof IBlameTransactionElement) {
            IBlameTransactionElement blameParent = (IBlameTransactionElement)parent;
            // Frontend and automatic entry point found above the parent; either may be null, and
            // createSocketCursor uses each non-null one to add a prefixed copy of every metric.
            IBlameTransactionElement currentFrontend = BackendTracer.getFrontendElementForCalledBackendMetrics(blameParent);
            IBlameTransactionElement entrypointElement = BackendTracer.getAutomaticEntryPointElementForCalledBackendMetrics(blameParent);
            
            // NOTE this is not the complete list of frontend & backends
            TransactionCache cache = VirtualStack.getTransactionCache();
            // Legacy-mode frontend and backend names kept in the thread's transaction cache; the
            // frontend name supplies the prefix when no frontend element is found.
            String currentOldModeFrontend = cache.getFrontend();
            String currentOldModeBackend = cache.getBackend();
            
            if(checkConditionsForDefaultBackend(blameParent, currentFrontend, currentOldModeFrontend, currentOldModeBackend, tracerIndex, data)) {
            	result = createSocketCursor(blameParent, keyString,
                        currentFrontend, currentOldModeFrontend,
                        entrypointElement);
            } else {
            	 result = createNoMetricSocketCursor( parent, keyString );
            }
    	} else {
    		 result = createNoMetricSocketCursor( parent, keyString );
    	}
        
        return result;
    }


   /**
     * Get a transaction element.
     *
     * @param key the resolved metric name.
     * @param tracerIndex the metric tracer index.
     * @param parent the transaction element parent.
     * @return cursor Transaction element to use in trace on behalf of the key.
     */
    public ITransactionElement getElement(Object key,
            int tracerIndex, ITransactionElement parent) {
    	// Unlike getElementOnStartTrace, this overload ignores legacy mode and the tracer index
    	// and always applies the non-legacy rule, written inline at the branch below.
    	SocketTransactionElement result = null;
    	String keyString = key.toString();
    	
    	SocketUtils.logDebugMessage("DefaultBackendHelper@getElement CP0: , key: "+key+", parent: "+parent);
    	if (parent instanceof IBlameTransactionElement) {
            IBlameTransactionElement blameParent = (IBlameTransactionElement)parent;
            IBlameTransactionElement currentFrontend = BackendTracer.getFrontendElementForCalledBackendMetrics(blameParent);
            IBlameTransactionElement entrypointElement = BackendTracer.getAutomaticEntryPointElementForCalledBackendMetrics(blameParent);
            
            // NOTE this is not the complete list of frontend & backends
            TransactionCache cache = VirtualStack.getTransactionCache();
            String currentOldModeFrontend = cache.getFrontend();
            String currentOldModeBackend = cache.getBackend();
            
            SocketUtils.logDebugMessage("DefaultBackendHelper@getElement CP1: currentFrontend: "+currentFrontend+", currentOldModeFrontend: "+currentOldModeFrontend+
            															", currentOldModeBackend: "+currentOldModeBackend);
            
            // Same test as the non-legacy branch of checkConditionsForDefaultBackend. A default
            // backend is made only if the cache counts no backends, no legacy backend name is set,
            // and the nearest blame ancestor reports no backend in its stack.
            if (VirtualStack.getTransactionCache().getBackendsCount() == 0 && currentOldModeBackend == null &&  
            		!hasBackendInStack(blameParent) ) {
                // no backend yet in this transaction, so create the default backend
                    result = createSocketCursor( blameParent, keyString,
                            currentFrontend, currentOldModeFrontend,
                            entrypointElement );
            } else {
            	 result = createNoMetricSocketCursor( parent, keyString );
            }
        	
    	}
    	else {
    		// Logged before the assignment, so the result shown here is still null.
    		SocketUtils.logDebugMessage("DefaultBackendHelper@getElement CP2: result- "+result);
    		 result = createNoMetricSocketCursor( parent, keyString );
    	}
        
        SocketUtils.logDebugMessage("DefaultBackendHelper@getElement CP3: ");
        
        
        return result;

    }

    /**
     * Climbs from the given element to the nearest blame element and returns that element's
     * answer. Elements above it are never asked, and false comes back only when no blame element
     * exists up to the root.
     */
    private boolean hasBackendInStack(ITransactionElement cursor) {
    	while (cursor != null) {
    		if (cursor instanceof IBlameTransactionElement)
    			return ((IBlameTransactionElement)cursor).hasBackendInStack();
    		cursor = cursor.getParent();
    	}
    	
    	return false;
	}

	/**
	 * Decides whether a default backend may sit under the candidate parent. Legacy mode needs a
	 * non-backend candidate under a frontend element other than itself. Otherwise the transaction
	 * must have no backend yet, whether counted in the cache, named in legacy form, or reported by
	 * the stack.
	 */
	private boolean checkConditionsForDefaultBackend(
			IBlameTransactionElement candidateForDefaultBackend,
			IBlameTransactionElement currentFrontend,
			String currentOldModeFrontend, String currentOldModeBackend, 
    		int tracerIndex, IStackElement data) {

		if (fOldMode) {
			 // for old mode has to be under frontend
	    	boolean result = (!candidateForDefaultBackend.isBackend() && (currentFrontend != null) && (currentFrontend != candidateForDefaultBackend));
	    	
	    	// With stack data, the candidate is also rejected when this very invocation started
	    	// the frontend, so a call that opened the frontend is not also taken as its backend.
	    	// Example: start cursors [frontendA] with currentFrontend frontendA returns false even
	    	// though result was true.
	    	if (result && data != null) {
	    		// make sure this is not a frontend
	    		Iterator<ITransactionElement> i = data.getStartCursorsIterator();
	    		while (i.hasNext()) {
	    			ITransactionElement startCursor = i.next();
	    			if (startCursor == currentFrontend)
	    				return false;
	    		}
	    	}
	    	
	    	return result;
		}
		
		// Non-legacy rule; the three-argument getElement repeats it inline.
		return (VirtualStack.getTransactionCache().getBackendsCount() == 0 && currentOldModeBackend == null &&   !hasBackendInStack(candidateForDefaultBackend)) ;
	}

	/**
	 * Metric-less socket element, used whenever a default backend is refused.
	 */
	private SocketTransactionElement createNoMetricSocketCursor( ITransactionElement blameParent, String key)
	{
		return new SocketTransactionElement( key, blameParent );
	}
	
	/**
	 * Helper method to create Default Backends.
	 */
	private SocketTransactionElement createSocketCursor( IBlameTransactionElement blameParent, String metricName,
			IBlameTransactionElement currentFrontend, String currentOldModeFrontend, IBlameTransactionElement entryPointElement )
	{
		// One metric array per repository, each holding the base name and up to two prefixed
		// copies.
		Map<IRepository, AgentMetric[]> metrics = new HashMap<IRepository, AgentMetric[]>(4);
		// The prefix comes from the frontend element's blame name, or from the legacy frontend
		// name in the transaction cache when no frontend element exists. The cast assumes every
		// frontend element is a WilyTransactionElement.
		String calledPrefix = BackendTracer.getCalledPrefix( currentFrontend == null ? currentOldModeFrontend : ((WilyTransactionElement)currentFrontend).getBlameName() );
		// Without an entry point this prefix is null, and each create method then skips the
		// entry-point copy.
		String calledPrefixForEntryPoint = ( entryPointElement != null ? BackendTracer.getCalledPrefix( ((WilyTransactionElement)entryPointElement).getBlameName() ) : null );
      
		// Each metric is named key + ":" + attribute. Example: key "M" gives "M:Average Response
		// Time (ms)", and with frontend prefix P also P + "M:Average Response Time (ms)".
		AgentMetric[] timerMetric = createTimerMetric(calledPrefix,
		        calledPrefixForEntryPoint,
		        metricName + ":" + kResponseTimeAttr);
		IRepository timerSds = BlamePointTracer.getAverageMetricRepository();
		
		metrics.put(timerSds, timerMetric);
		
		AgentMetric[] perIntervalMetric = createPerIntervalMetric(calledPrefix,
		        calledPrefixForEntryPoint,
		        metricName + ":" + kPerIntervalAttr);
		IRepository perIntervalSds = BlamePointTracer.getCountQueuedRepository(true);
		metrics.put(perIntervalSds, perIntervalMetric);
		              
		AgentMetric[] stallMetric = createStallsMetric(calledPrefix,
		        calledPrefixForEntryPoint,
		        metricName + ":" + kStallAttr);
		// Stalls use the immediate counting repository, requested with false; per-interval and
		// error counts use the queued one, requested with true.
		IRepository stallSds = BlamePointTracer.getCountImmediateRepository(false);
		metrics.put(stallSds, stallMetric);
		
		AgentMetric[] errorMetric = createErrorsMetric(calledPrefix,
		        calledPrefixForEntryPoint,
		        metricName + ":" + kErrorsAttr);
		IRepository errorSds = BlamePointTracer.getCountQueuedRepository(true);
		metrics.put(errorSds, errorMetric);

		// The element gets the whole map plus the timer, per-interval and error repositories as
		// separate arguments; the stall repository reaches it only inside the map.
		return new SocketTransactionElement( metricName, blameParent, currentFrontend, metrics, timerSds, perIntervalSds, errorSds );
	}
	/**
	 * Attribute suffixes appended after ":" to the element key to name each of the four default
	 * backend metrics.
	 */
	private static final String kStallAttr = "Stall Count";
	private static final String kResponseTimeAttr = "Average Response Time (ms)";
	private static final String kPerIntervalAttr = "Responses Per Interval";
	private static final String kErrorsAttr = "Errors Per Interval";

	/**
	 * Helper to generate the metric names properly.
	 * @param prefixForFrontend
	 * @param prefixForEntryPoint
	 * @param formattedMetricName
	 * @return array of agent metrics
	 */
	protected AgentMetric[] createTimerMetric(String prefixForFrontend, String prefixForEntryPoint, String formattedMetricName) {
	    // Always adds the unprefixed name, then the frontend-prefixed one if that prefix is
	    // non-null, then the entry-point-prefixed one, giving one to three entries in that order.
	    // Example: prefixes "F" and null give "M:Average Response Time (ms)" and "FM:Average
	    // Response Time (ms)". The type code and error text are passed to RepositoryFactory
	    // unchanged.
	    int metricType = 536871937;
	    List<AgentMetric> metrics = new ArrayList<AgentMetric>();
	    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(WilyTransactionStructure.getInstance().getAgent(),
	            formattedMetricName, 
	            metricType,
	            "Invalid Names:Invalid name given for an integer duration metric");
	    metrics.add(metric);
	    if (prefixForFrontend != null) {
	        metric = RepositoryFactory.unSafeGetMetricOfType(WilyTransactionStructure.getInstance().getAgent(),
	                prefixForFrontend + formattedMetricName, 
	                metricType,
	                "Invalid Names:Invalid name given for an integer duration metric");
	        metrics.add(metric);
	    }
	    if (prefixForEntryPoint != null) {
            metric = RepositoryFactory.unSafeGetMetricOfType(WilyTransactionStructure.getInstance().getAgent(),
                    prefixForEntryPoint + formattedMetricName, 
                    metricType,
                    "Invalid Names:Invalid name given for an integer duration metric");
            metrics.add(metric);
        }
	    
	    // toArray fills this array directly, since its length equals the list size.
	    AgentMetric[] array = new AgentMetric[metrics.size()];
	    return metrics.toArray(array);
	}


    /**
     * Helper to generate the metric names properly.
     * @param prefixForFrontend
     * @param prefixForEntryPoint
     * @param formattedMetricName
     * @return array of agent metrics
     */
    protected AgentMetric[] createPerIntervalMetric(String prefixForFrontend, String prefixForEntryPoint, String formattedMetricName) {
        // Same one-to-three layout as createTimerMetric, with the interval-counter type code and
        // its own error text.
        int metricType = 536879106;
        List<AgentMetric> metrics = new ArrayList<AgentMetric>();
        AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(
                WilyTransactionStructure.getInstance().getAgent(),
                formattedMetricName, 
                metricType,
                "Invalid Names:Invalid name given for a long interval counter metric");
        metrics.add(metric);
        if (prefixForFrontend != null) {
            metric = RepositoryFactory.unSafeGetMetricOfType(
                    WilyTransactionStructure.getInstance().getAgent(),
                    prefixForFrontend + formattedMetricName, 
                    metricType,
                    "Invalid Names:Invalid name given for a long interval counter metric");
            metrics.add(metric);
        }
        
        if (prefixForEntryPoint != null) {
            metric = RepositoryFactory.unSafeGetMetricOfType(
                    WilyTransactionStructure.getInstance().getAgent(),
                    prefixForEntryPoint + formattedMetricName, 
                    metricType,
                    "Invalid Names:Invalid name given for a long interval counter metric");
            metrics.add(metric);
        }
        
        AgentMetric[] array = new AgentMetric[metrics.size()];
        return metrics.toArray(array);
    }

    /**
     * Helper to generate the metric names properly.
     * @param prefixForFrontend
     * @param prefixForEntryPoint
     * @param formattedMetricName
     * @return array of agent metrics
     */
    protected AgentMetric[] createErrorsMetric(String prefixForFrontend, String prefixForEntryPoint, String formattedMetricName) {
        // Uses the same type code and error text as createPerIntervalMetric; only the names
        // differ, and those come from the suffix the caller passes.
        int metricType = 536879106;
        List<AgentMetric> metrics = new ArrayList<AgentMetric>();
        AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(WilyTransactionStructure.getInstance().getAgent(),
                formattedMetricName, 
                metricType,
                "Invalid Names:Invalid name given for a long interval counter metric");
        metrics.add(metric);
        if (prefixForFrontend != null) {
            metric = RepositoryFactory.unSafeGetMetricOfType(WilyTransactionStructure.getInstance().getAgent(),
                    prefixForFrontend + formattedMetricName, 
                    metricType,
                    "Invalid Names:Invalid name given for a long interval counter metric");
            metrics.add(metric);
        }
        
        if (prefixForEntryPoint != null) {
            metric = RepositoryFactory.unSafeGetMetricOfType(WilyTransactionStructure.getInstance().getAgent(),
                    prefixForEntryPoint + formattedMetricName, 
                    metricType,
                    "Invalid Names:Invalid name given for a long interval counter metric");
            metrics.add(metric);
        }
        
        AgentMetric[] array = new AgentMetric[metrics.size()];
        return metrics.toArray(array);
    }

	  /**
     * Helper to generate the metric names properly.
	 * @param prefixForFrontend
	 * @param prefixForEntryPoint
	 * @param formattedMetricName
	 * @return array of agent metrics
     */
	protected AgentMetric[] createStallsMetric(String prefixForFrontend, String prefixForEntryPoint, String formattedMetricName) {
	    // Same one-to-three layout again, with the stall type code and the fluctuating-counter
	    // error text.
	    int metricType = 536871297;
	    List<AgentMetric> metrics = new ArrayList<AgentMetric>();
	    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(
	            WilyTransactionStructure.getInstance().getAgent(),
                formattedMetricName, 
                metricType,
                "Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric");
	    metrics.add(metric);
	    if (prefixForFrontend != null) {
	        metric = RepositoryFactory.unSafeGetMetricOfType(
	                WilyTransactionStructure.getInstance().getAgent(),
	                prefixForFrontend + formattedMetricName, 
	                metricType,
	                "Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric");
	        metrics.add(metric);
	    }
	    
	    if (prefixForEntryPoint != null) {
            metric = RepositoryFactory.unSafeGetMetricOfType(
                    WilyTransactionStructure.getInstance().getAgent(),
                    prefixForEntryPoint + formattedMetricName, 
                    metricType,
                    "Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric");
            metrics.add(metric);
	    }
	    
	    AgentMetric[] array = new AgentMetric[metrics.size()];
	    return metrics.toArray(array);
	}


	/**
	 * Submits the next cursor through the structure, with a provider that sends element creation
	 * back to this helper's singleton and then attaches the socket details. With a non-null
	 * LazyMetricNameProvider, the metric key is computed from the stack data at start or end of
	 * trace instead of using the given key. Returns the submitted element, or null when the
	 * structure yields none.
	 */
	public SocketTransactionElement submitNextDefaultBackendCursor(
			Object key, final String localAddress, final String host, final String address,
			final int port,
			final LazyMetricNameProvider provider, ITransactionElement currentCursor,
			IStackElement currentData, boolean alsoDoAppMap) {

		// Copies captured by the anonymous provider below.
		final String hostAddress = address;
		final String localAddressFinal = localAddress;
		final String hostName = host;
		final int hostPort = port;
		SocketTransactionElement result = null;
		
		ITransactionElement next = structure.submitNextCursor(
				key, currentCursor, currentData, new ITransactionElementProvider()
				{

					public ITransactionElement getElement(Object key, ITransactionElement parent) {
						// This path ignores the lazy provider and uses the key as given, through
						// getElement, which starts the trace with index 0 and no data.
						SocketTransactionElement newElement = (SocketTransactionElement)DefaultBackendHelper.getInstance().getElement(key, parent);
						newElement.setSocketInfo(hostAddress, hostName, localAddressFinal, hostPort);
						return newElement;
					}
					
					public ITransactionElement getElementOnStartTrace(Object key, int tracerIndex,
							IStackElement data,
							ITransactionElement parent) {
						// The name is resolved from this invocation's stack data at trace time
						// rather than when the cursor was submitted.
						Object metricKey = (provider == null ? key : provider.getMetricName(data));
						SocketTransactionElement newElement = (SocketTransactionElement)DefaultBackendHelper.getInstance().getElementOnStartTrace(metricKey, tracerIndex, data, parent);
						newElement.setSocketInfo(hostAddress, hostName, localAddressFinal, hostPort);
						return newElement;
					}
					
					public ITransactionElement getElementOnEndTrace(Object key, int tracerIndex,
							IStackElement data,
							ITransactionElement parent) {
						Object metricKey = (provider == null ? key : provider.getMetricName(data));
						SocketTransactionElement newElement = (SocketTransactionElement)DefaultBackendHelper.getInstance().getElementOnEndTrace(metricKey, tracerIndex, data, parent);
						newElement.setSocketInfo(hostAddress, hostName, localAddressFinal, hostPort);
						return newElement;
					}
				
				});
		
		// When the element must resend the app map for the current aging counter and the caller is
		// not already doing the app map, the invocation is flagged as having a new cursor. The
		// cast assumes the structure hands back a SocketTransactionElement.
		if (next != null && ((SocketTransactionElement)next).needToSendAppMapAgain(WilyTransactionStructure.getInstance().getAppMapAgingCounter()) &&
				 currentData instanceof InvocationData && !alsoDoAppMap)
			 ((InvocationData)currentData).setHasNewCursor();
		
		result = (SocketTransactionElement)next;
		return result;
	}

	
}
