/*
 * Builds a tree of transaction components from a finished transaction's recorded start and end
 * instances, then reports it as a transaction trace. When the transaction is not collected, it
 * hands the transaction to deep or auto tracing instead. doHarvest first checks sampling, clamping
 * and filters, then walks the instance list from last to first with a stack: end instances open
 * components and start instances close them. Each component gets probe, error and socket
 * parameters, and the outermost one may be wrapped in a business-transaction component. Root
 * parameters come from includeRootParams, and socket details for non-backend components are
 * applied only after the walk. Shared static state is the agent handle, the deep-instrumentation
 * flag and the language label.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IFactoryLevelParameterCallback;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.feature.VirtualStackFeatureHelper;
import com.dorratra.introscope.agent.filter.FilterController;
import com.dorratra.introscope.agent.trace.BTThreadLocalAdministrator;
import com.dorratra.introscope.agent.trace.ICallbackOnStartHarvestTransaction;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.BlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstance;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstanceListProvider;
import com.dorratra.introscope.agent.trace.intelligent.AutoTracingClampHelper;
import com.dorratra.introscope.agent.trace.intelligent.AutoTracingHelper;
import com.dorratra.introscope.agent.trace.intelligent.DeepTraceConfigurations;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement;
import com.dorratra.introscope.agent.trace.intelligent.IntelligentTransactionHarvesterHelper;
import com.dorratra.introscope.agent.trace.intelligent.SustainabilityMetricsHelper;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.agent.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;

public class TransactionHarvestHelper
{
	
	/**
	 * Initial capacity of each component's tempChildren list, used both for ordinary components
	 * and for the business wrapper.
	 */
	public static final int kTempChildrenDefaultSize = 4;
	
    /**
     * Agent handle set once by the static initializer; it stays null when the agent is not
     * available.
     */
    private static IAgent sAgent;
    
    static {
    	try
    	{
    		sAgent = AgentShim.getAgent();
			// The static block runs before the later field declaration, which has no initializer,
			// so this value is kept. If the agent is unavailable, the flag stays at the Java
			// default false, not at the property default true.
			fIntelligentInstrumentationEnabled = sAgent.IAgent_getIndexedProperties().getBooleanProperty(
	    			TransactionHarvestHelper.kIntelligentInstrumentationEnablingProperty, TransactionHarvestHelper.kIntelligentInstrumentationEnablingPropertyDefaultValue);
    	}
    	catch ( AgentNotAvailableException e )
    	{
    		// agent not available: the settings keep their defaults
    	}
    }

	/**
	 * Deferred socket decoration for a non-backend component: it keeps the component's stack
	 * element and the very map that becomes the component's parameters, so the post-pass can fill
	 * that map in place.
	 */
	static public class SocketRedundancyCheckPostProcessingTask
	{
		final IStackElement data;
		final Map parameters;
		
		public SocketRedundancyCheckPostProcessingTask(IStackElement data, Map parameters)
		{
			this.data = data;
			this.parameters = parameters;
		}
	}
    /**
     * Entry point for one completed transaction: structure validates the last instance, and
     * stckElement supplies the collect status and the ordered instance list. Nothing is returned;
     * it either reports a tree, passes the transaction to deep or auto tracing, or silently gives
     * up.
     */
    public static void doHarvest(ITransactionInstanceListProvider structure, IStackElement stckElement)
    {
    	
    	TransactionCollectStatus tcs = stckElement.getTransactionCollectionStatus();
    	// Without a collect status there is nothing to filter or sample against, so a warning is
    	// logged and nothing is harvested.
    	if (tcs == null)
    	{
    		IModuleFeedbackChannel feedback = sAgent.IAgent_getModuleFeedback();
    		feedback.warn("TransactionHarvestHelper.doHarvest fails with null tcs. need to configure a tracer that creates tcs");
    		return; 
    	}
    	// An unsampled transaction arriving after the trace clamp was hit is dropped; with deep
    	// tracing on, the deep-trace thread state is cleaned up first.
    	if (!tcs.isSampled() && TransactionTraceController.getHasBeenClamped())
		{
    		if(fIntelligentInstrumentationEnabled && DeepTraceConfigurations.fDeepTracingEnabled)
            {
    			HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.cleanupOnWhenTraceIsClamped();
            }
    		return;
		}
    	
    	// A filter may have marked the transaction earlier; if not, the final filters below get a
    	// chance once the duration is known.
    	boolean currentTxnMarkedForCollection = FilterController.canCurrentTransactionBeMarkedForCollection(stckElement);

        List<WilyTransactionInstance> trace = stckElement.getTransactionInstanceList();
        int position = trace.size() -1;

        // At least two instances are needed to hold one start and one end. For example, size 1
        // gives position 0 and returns at once.
        if (position <= 0 )
        {
        	return;
        }
        
        if (FilterController.isTraceSupressed(trace, tcs))
		{
        	return;
		}
        
        /* get the last instance and its duration */
        ITransactionInstance tFirstEnd = trace.get(position);
        if (currentTxnMarkedForCollection == false)
        {
            // Add transaction duration filter to the filter parameter map.
            Map filterParams= tcs.getFilterParameters();
            // The threshold and error filters read their input from this shared map, so both
            // entries must be in place before the filters run.
            filterParams.put("introscope.transactiontrace.threshold.key", tFirstEnd.getDuration());
            
            // Add only distinct errors to the filter parameter map.
          	if( tcs.getErrorsSeenInThisTxn().size()  > 0 ){
              filterParams.put("introscope.transactiontrace.errorfilter.key",tcs.getErrorsSeenInThisTxn());
            }
          	
            // If neither the final nor the pessimistic filters collect the transaction, and no
            // tail filters are pending, auto tracing or caching takes over. Pending tail filters
            // keep the walk going so that passesLegacyTailFilters can judge each component.
            currentTxnMarkedForCollection = FilterController.finalFiltersExecute(tcs) || FilterController.pessimisticFiltersExecute(tcs);
            if (!currentTxnMarkedForCollection && !tcs.anyPendingTailFilters())
            {
                processAutoTracing(stckElement);
                return;
            }
        }
        
        if ( ! structure.validateTransaction( tFirstEnd ) )
        {
            return;
        }
        
        /**
         * harvest the deeply traced transactions if TT marks the current transaction for collection
         * or auto tracing marks the transaction for collection. This is done irrespective of component clamp/size clamp/sampling
         */
        ICallbackOnStartHarvestTransaction callback = null;
        // When deep tracing harvests the transaction and reports success, the ordinary component
        // tree is not built at all.
        if(fIntelligentInstrumentationEnabled && DeepTraceConfigurations.fDeepTracingEnabled)
        {
        	 callback = HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocal();
        	 if(IntelligentTransactionHarvesterHelper.harvestTransaction(stckElement,callback,true))
    		 {
        		 return;
    		 }        	 
    	} 
        long duration = 0;
        TransactionComponentData root = null;
        // Holds the currently open components, with the innermost on top. An end instance pushes
        // its component and the matching start instance pops it.
        Stack traversingStack = new Stack();
        // Socket elements already reported by backend components. The post-pass uses them to skip
        // duplicates on non-backend components.
        HashSet<SocketTransactionElement> socketTxnElementsWhichHaveMaskingBackends = new HashSet<SocketTransactionElement>();
        ArrayList<SocketRedundancyCheckPostProcessingTask> socketRedundancyCheckPostProcessingTasks = new ArrayList<SocketRedundancyCheckPostProcessingTask>();
        do
        {
            ITransactionInstance tend = trace.get(position);
            if ( tend == null )
            {
                return;
            }
            ITransactionElement te = tend.getTransactionElement();
            if ( te == null )
            {
                return;
            }
            // Only blame elements shape the tree; instances of any other element type are skipped.
            if (te instanceof BlameTransactionElement)
            {
                BlameTransactionElement last = (BlameTransactionElement)te;
                // Walking backwards, an end instance is met before its start, so a non-start
                // element opens a component whose timing comes from its paired start instance.
                if (!last.isStartTrace())
                {
                    /* get the start instance and get the duration */
                    ITransactionInstance tStart = tend.getStartInstance();
                    if (tStart ==null)
                    {
                    	return;
                    }
                    tStart.getTransactionElement();
                    long startTrace = tStart.getData().getWallClockStartTime(); 
                    duration = tend.getDuration();
                    // A negative duration trips the assertion and is clamped to 0 so the component
                    // still gets built.
                    if( duration < 0 ) 
                    {
                        Assertion.wilyAssert(duration >= 0,"The duration should be bigger than zero");
                        duration = 0;
                    }
                    TransactionComponentData component = TransactionComponentData.createMilliSecTransactionComponentData(last.getResourceName(),startTrace, duration);
                    BTThreadLocalAdministrator.getInstance().insert("x-apm-brtm-tt-starttime", startTrace) ;
                    
                    // The first component built, the outermost one, becomes the root; every later
                    // one is attached to the component on top of the stack.
                    if (traversingStack.isEmpty()) {
						root = component;
					} else {
						TransactionComponentData peekedItem = (TransactionComponentData) traversingStack.peek();
						// Inserting at the front restores time order despite the backward walk.
						// For example, with A start, A end, B start, B end, P end: P is pushed, B
						// gives [B], B is popped at its start, then A gives [A, B].
						peekedItem.tempChildren.add(0, component);
					}
                    // The list has to exist before the component is pushed, because its
                    // descendants add themselves to it during later iterations.
                    component.tempChildren=new ArrayList<TransactionComponentData>(TransactionHarvestHelper.kTempChildrenDefaultSize);
                    HashMap parameters = new HashMap();
                    component.setParameters(parameters);
                    IStackElement dataElement = tend.getData();
                    if (dataElement != null)
                    {
                        // Method, descriptor, class, source line and resource name are recorded
                        // only for probe-driven elements that carry probe information.
                        // Factory-level callbacks may then add to the same map, and null callback
                        // slots are skipped.
                        if (last instanceof WilyTransactionElement)
                        {
                            if (dataElement instanceof InvocationData)
                            {
                                ProbeInformation fInfo = ((InvocationData)dataElement).getProbeInformation();
                                if (fInfo != null)
                                {
                                    parameters.put("Method",fInfo.getProbeIdentification().getProbeMethodName());
                                    parameters.put("Method Descriptor",fInfo.getProbeIdentification().getProbeMethodDescriptor());
                                    parameters.put("Class", fInfo.getProbeIdentification().getRuntimeFullClassName());
                                    String lineInfo = fInfo.getProbeIdentification().getSourceFileLine();
                                    if (lineInfo!=null)
                                    {
                                        parameters.put("Source Line",lineInfo);
                                    }
                                    parameters.put("Resource Name",component.getResource());
                                    IFactoryLevelParameterCallback staticCallbacks[] = fInfo.getCallbacks(); 
                                    for (int i = 0; i < staticCallbacks.length; i++) {
                                        if (staticCallbacks[i] != null) {
                                            staticCallbacks[i].IFactoryLevelParameterCallback_addParameters(parameters);
                                        }
                                    }
                                }
                            }
                        }
                        // TODO HC2 we need to keep track of what callback functions have been added in this method and how, and 
                        //         determine what to do with those parameters once the function is exited.  Otherwise this callback 
                        //         will cause a double measurement of parameters, which is never good.
                        VirtualStack.addParameterCallbacks(parameters, dataElement);
                        dataElement.addParameterCallbacks(parameters);
                    }

                    // Exception and error message values from the stack element are copied only
                    // when present, so the parameter map never holds null values for these keys.
                    Object error = dataElement.get("Exception");
                    Object errMsg = dataElement.get("Error Message");
                    if (error!=null)
                    {
                        parameters.put("Exception", error);
                    }
                    if (errMsg!=null)
                    {
                        parameters.put("Error Message", errMsg);
                    }
                    if (!currentTxnMarkedForCollection)
                    {
                        // Once one component passes the legacy tail filters, no further components
                        // are checked.
                        currentTxnMarkedForCollection = passesLegacyTailFilters(component, tcs);
                    }
                    if (last.isBackend())
                    {
                    	// A backend component shows its sockets right away and records them in the
                    	// set, so non-backend components can skip them later.
                    	includeSocketParams(parameters, tend.getData(), socketTxnElementsWhichHaveMaskingBackends,null);
                    }
                    else
                    {
                    	if (tend.getData().getAppMapSocketCursors() != null)
                    	{
                    		// Non-backend socket decoration is deferred. Their backend children
                    		// are reached only later in the backward walk, so the set of backend
                    		// sockets is not complete yet.
                    		socketRedundancyCheckPostProcessingTasks.add(new SocketRedundancyCheckPostProcessingTask(tend.getData(), parameters));
                    	}
                    }
                    // Only the root is wrapped, and only when it is not already a business
                    // segment. The wrapper is pushed below the root, so it stays on the stack
                    // after the root's start pops, and no later component can replace the root.
                    if (root == component && !component.getResource().startsWith("Business Segment") )
                    {
                    	TransactionComponentData bizDefComponent = buildBusinessTransactionComponent(component);
                    	if ( bizDefComponent != null )
                    	{
                    		root = bizDefComponent;
                    		traversingStack.push(bizDefComponent);
                    	}
                    }
                    traversingStack.push(component);
                }
                else
                {
                	// A start instance with an empty stack has no open component to close, so it
                	// is ignored.
                	if (!traversingStack.isEmpty())
                	{
                		traversingStack.pop();
                	}
                }
            }
        }
        while (--position >= 0);
        // Root parameters are added after the walk. That way "Trace Type" can be overwritten with
        // "Sampled" below, and the business wrapper, when present, is the node that receives them.
        includeRootParams(root.getParameters(), stckElement);
        VirtualStackFeatureHelper.realizeSubcomponent(root);
        // Now that every backend has recorded its sockets, the deferred non-backend components are
        // decorated, leaving out any socket a backend already showed.
        removeRedundantSocketDecorationByPostProcessing(socketTxnElementsWhichHaveMaskingBackends, socketRedundancyCheckPostProcessingTasks);
        if(tcs.isSampled())
        {
            root.getParameters().put("Trace Type", "Sampled");  
        }
        if(tcs.isComponentClampAlreadyHitForTxn())
        {
            // Records how many components the component clamp stopped after.
            root.setParameterValue("Components Not Shown", Integer.toString(tcs.getComponentClampAfterCount())); //TODO check if this is the right place to display
        }
        /**
         * report the trace when TT collects the trace.
         */
        sAgent.IAgent_getTransactionTraceController().ITransactionTraceListener_reportTransaction(root);

    }
    
    /**
     * Processes the deferred tasks in the order they were queued. Each task writes into its own
     * component's map, with the masked set acting only as a filter.
     */
    public static void removeRedundantSocketDecorationByPostProcessing(
    		HashSet<SocketTransactionElement> socketTransactionElementsMaskedByBackends,
    		ArrayList<SocketRedundancyCheckPostProcessingTask> socketRedundancyCheckPostProcessingTasks)
    {
    	for (SocketRedundancyCheckPostProcessingTask task : socketRedundancyCheckPostProcessingTasks)
    	{
    		includeSocketParams(task.parameters, task.data, null, socketTransactionElementsMaskedByBackends);
    	}
    }

	/**
	 * Runs only with deep tracing enabled. If auto tracing applies and its clamp is not yet
	 * reached, it harvests the transaction and counts one sustainability metric on success. If the
	 * clamp is reached, or auto tracing does not apply, the transaction is sent to the cache
	 * instead.
	 */
	private static void processAutoTracing(IStackElement stckElement) {
        if(fIntelligentInstrumentationEnabled && DeepTraceConfigurations.fDeepTracingEnabled)
        {
            ICallbackOnStartHarvestTransaction callback = HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocal();
			/*
	        	 * call auto tracing if the normal tracing is not done.
	        	 */
        	if(AutoTracingHelper.checkForAutoTracing())
    		{
        		// checkClampAndIncrement returns false while the auto-tracing budget allows
        		// another trace; the name indicates it also advances the count.
        		if(!AutoTracingClampHelper.checkClampAndIncrement())
    			{
        			((HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack)callback).setAutoTracedSuccess(true);
        			boolean result = IntelligentTransactionHarvesterHelper.harvestTransaction(stckElement,callback,false);

        			if(result)
        			{
        				// Report Metrics to AS ONLY IF the Trace is Successfully harvested.
        				SustainabilityMetricsHelper.reportAutoTracingSustainibilityMetricsSent(1);
        			}
    			}
        		else
        		{
        			 /**
                      * submit the traces to cache when the AutoTracing clamp has been hit.
                      */
        			submitTransactionToCache(stckElement);
        		}
    		}
    		else
    		{
    			 /**
                 * submit the trace to cache when auto tracing does not apply.
                 */
    			submitTransactionToCache(stckElement);
    		}
        }
	}

	/**
	 * submit the trace to cache when TT does not collect the trace.
	 * @param stckElement
	 */
	public static void submitTransactionToCache(IStackElement stckElement)
	{
		// Does nothing unless deep instrumentation and deep tracing are both on.
		if(fIntelligentInstrumentationEnabled && DeepTraceConfigurations.fDeepTracingEnabled)
        {
			IntelligentTransactionHarvesterHelper.submitTransactionToCache(stckElement);
        }
		
	}
    
	/**
	 * Breadth-first search for the first node carrying a "Business Definition" parameter, with
	 * null entries in the queue marking the end of each level. Levels 0 through 15 are searched.
	 * When the marker after level 15 is reached, or the queue runs out, it returns null.
	 */
	private static IEventDataNode findFrontendNode(IEventDataNode root)
	{
		Queue<IEventDataNode> queue = new LinkedList<IEventDataNode>();
		queue.offer(root);
		int level = 0;
		queue.offer(null);
		while(!queue.isEmpty())
		{
			IEventDataNode node = queue.poll();
			if(node.getParameterValue("Business Definition") != null)
			{
				return node;
			}
			for(int i=0;i<node.getSubNodeCount();i++)
			{
				queue.offer(node.getSubNode(i));
			}
			// A null at the head means the current level is done: the marker is removed, and a new
			// marker is added only if nodes of the next level are queued.
			if(queue.peek() == null)
			{
				if(level>=15)
				{
					return null;
				}
				queue.poll();
				if(!queue.isEmpty())
				{
					level++;
					queue.offer(null);
				}
			}
		}
		return null;
	}
	
	/**
	 * Wraps the given component in a new component named after its business definition, with the
	 * same start and duration, and adds the given component as its only child. The definition
	 * comes from the component itself or from the nearest descendant found by findFrontendNode.
	 * Returns null when neither holds one, and the caller then keeps the plain root.
	 */
	public static TransactionComponentData buildBusinessTransactionComponent(TransactionComponentData component)
	{
		TransactionComponentData bizDefComponent = null;
		IEventDataNode frontendComponent = component;
		String bizDefStr = frontendComponent.getParameterValue("Business Definition");
		if ( bizDefStr == null )
		{
			frontendComponent = findFrontendNode(component);
			if ( frontendComponent != null )
			{
				bizDefStr = frontendComponent.getParameterValue("Business Definition");
			}
		}
		if ( bizDefStr != null )
		{
			bizDefComponent = TransactionComponentData.createMilliSecTransactionComponentData(bizDefStr,component.getStartTimeInMillisecs(), component.getDurationInMillisecs());
			HashMap bizDefParameters = new HashMap();
			bizDefComponent.setParameters(bizDefParameters);
			// params belongs to the node that held the definition, which is either the component
			// itself or a descendant. The definition, the business-transaction name and CorGUID
			// are moved out of it, while URL and TxnTraceId are only copied.
			Map params = frontendComponent.getParameters();
			bizDefParameters.put("Business Definition",bizDefStr);
			params.remove("Business Definition");
			bizDefParameters.put("Language",fLanguage);
			
			// for EUM-TT lineage
			String ttParamName = frontendComponent.getParameterValue("EUM Business Transaction");
			String corGuid = frontendComponent.getParameterValue("CorGUID");
			String url = frontendComponent.getParameterValue("URL");
			String traceId = frontendComponent.getParameterValue("TxnTraceId");
			if (ttParamName!=null) {
				bizDefParameters.put("EUM Business Transaction",ttParamName);
				params.remove("EUM Business Transaction");
			}
			if (corGuid!=null) {
				bizDefParameters.put("CorGUID",corGuid);
				params.remove("CorGUID");
			}
			if (url!=null) {
				bizDefParameters.put("URL",url);
			}
			if (traceId!=null) {
				bizDefParameters.put("TxnTraceId",traceId);
			}

			// User ID is read from the given component, not from the front-end node.
			String userId = component.getParameterValue("User ID");
			if (sAgent.IAgent_getModuleFeedback().isTraceEnabled()) {
				sAgent.IAgent_getModuleFeedback().trace("BS/BT User Id Problem: UserId got is: " + userId);
			}
			if (userId!=null) {
				bizDefParameters.put("User ID",userId);
			}
			
			String EBTFeature = sAgent.IAgent_getConfigurationManager().getProperty("introscope.agent.external.biz.enabled");
			// The external business-transaction values are copied only when the property equals
			// "true", ignoring case; a missing or other value skips the whole block. Each value is
			// read from the given component, and the same key is removed from the front-end node's
			// map.
			if ((EBTFeature!=null) && (("true".equalsIgnoreCase(EBTFeature)))) {
				
				String carrier = component.getParameterValue("x-apm-bt.Carrier");
				if (carrier!=null) {
					bizDefParameters.put("x-apm-bt.Carrier",carrier);
					params.remove("x-apm-bt.Carrier");
				}
				String location = component.getParameterValue("x-apm-bt.Location");
				if (location!=null) {
					bizDefParameters.put("x-apm-bt.Location",location);
					params.remove("x-apm-bt.Location");
				}
				String device = component.getParameterValue("x-apm-bt.Device");
				if (device!=null) {
					bizDefParameters.put("x-apm-bt.Device",device);
					params.remove("x-apm-bt.Device");				
				}
				String os = component.getParameterValue("x-apm-bt.OS Version");
				if (os!=null) {
					bizDefParameters.put("x-apm-bt.OS Version",os);
					params.remove("x-apm-bt.OS Version");				
				}
				String connection = component.getParameterValue("x-apm-bt.Connection");
				if (connection!=null) {
					bizDefParameters.put("x-apm-bt.Connection",connection);
					params.remove("x-apm-bt.Connection");				
				}
				String sdk = component.getParameterValue("x-apm-bt.Identifier Version");
				if (sdk!=null) {
					bizDefParameters.put("x-apm-bt.Identifier Version",sdk);
					params.remove("x-apm-bt.Identifier Version");				
				}
				String tenant = component.getParameterValue("x-apm-bt.Tenant");
				if (tenant!=null) {
					bizDefParameters.put("x-apm-bt.Tenant",tenant);
					params.remove("x-apm-bt.Tenant");				
				}
				String appname = component.getParameterValue("x-apm-bt.Application Name");
				if (appname!=null) {
					bizDefParameters.put("x-apm-bt.Application Name",appname);
					params.remove("x-apm-bt.Application Name");				
				}				
			}
			// The wrapper's only child is the original component, so the business node becomes the
			// new top of the reported tree.
			bizDefComponent.tempChildren=new ArrayList<TransactionComponentData>(TransactionHarvestHelper.kTempChildrenDefaultSize);
			bizDefComponent.tempChildren.add(component);
			
		}
		return bizDefComponent;
	}
	/**
	 * Adds cross-process correlation values from the component tracer's cache. Nothing is added
	 * unless both the cache and its correlation ID exist, and each further value is added only
	 * when non-null.
	 */
	private static void includeCorParams(Map parameters)
	{
		SharedCrossProcessData cache = sAgent.IAgent_getComponentTracer().getCrossProcessDataCache();
		if (cache != null)
		{
			String corid = cache.getCorrelationID();
			if (corid != null)
			{
				parameters.put("CorCrossProcessData",corid);
				SequenceId id = cache.getSeqID();
				if (id != null)
				{
					String seqid = id.getSequenceId();
					if (seqid != null)
					{
						parameters.put("SeqNoCrossProcessData",seqid);
					}
				}
				// for EUM-TT lineage
				String txnTraceId = cache.getStringParamIn("TxnTraceId");
				if (sAgent.IAgent_getModuleFeedback().isTraceEnabled()) {
					sAgent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack my Caller GUID "+txnTraceId);
				}
				if (txnTraceId!=null) {
					parameters.put("CallerTxnTraceId",txnTraceId );
				}
				String callerTxnTime = cache.getStringParamIn("CallerTimestamp");
				if (sAgent.IAgent_getModuleFeedback().isTraceEnabled()) {
					sAgent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack my Caller's timestamp "+callerTxnTime);
				}
				if (callerTxnTime!=null) {
					parameters.put("CallerTimestamp",callerTxnTime );
				}
				// for Non Blocking CrossJVM Stitching
				String nonBlockTxn = cache.getStringParamIn("NBThreadTxn");
				if (sAgent.IAgent_getModuleFeedback().isTraceEnabled()) {
					sAgent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack current Txn Non Blocking = "+nonBlockTxn);
				}
				if (nonBlockTxn!=null) {
					parameters.put("NBThreadTxn",nonBlockTxn );
				}
				String callerComponentID = cache.getStringParamIn("Caller Component ID");
				if (sAgent.IAgent_getModuleFeedback().isTraceEnabled()) {
					sAgent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack current caller component ID = "+callerComponentID);
				}
				if (callerComponentID!=null) {
					parameters.put("Caller Component ID",callerComponentID );
				}

			}
		}
	}
	/**
	 * Fills the root's map with trace type, thread identity, language and cross-process
	 * correlation values. doHarvest may later overwrite "Trace Type" with "Sampled".
	 */
	public static void includeRootParams(Map parameters, IStackElement data)
    { 
        parameters.put("Trace Type", "Normal");
        Runnable thread = null;
        if(data != null)
        {
        	thread = data.getMyThread();
        }
        String threadName = null;
        String threadGroupName = null;
        // With no recorded thread, the harvesting thread's name and group are used. A Thread
        // object supplies its own name and group, both passed through limitSize. Any other
        // Runnable uses its toString, without limitSize, and the group "NA".
        if(thread == null)
        {
        	threadName = InvocationData.limitSize(Thread.currentThread().getName());
        	threadGroupName = InvocationData.limitSize(Thread.currentThread().getThreadGroup().getName());
        }
        else if( thread instanceof Thread){
        	Thread t = (Thread)thread;
        	threadName = InvocationData.limitSize(t.getName());
        	threadGroupName = InvocationData.limitSize(t.getThreadGroup().getName());
        }else{
        	threadName = thread.toString();
        	threadGroupName = "NA";
        }
        if (threadName!=null)
        {
            parameters.put("Thread Name",threadName);
        }
        if (threadGroupName!=null)
        {
            parameters.put("Thread Group Name", threadGroupName);
        }

        parameters.put("Language",fLanguage);
	// Cor Parameters
	includeCorParams(parameters);
	
    }
	
    static String formatSocketConnectionString(String localAddress, String remoteAddress, int port)
    {
    	StringBuilder sb = new StringBuilder();
    	if (localAddress.contains(":")) {
    		sb.append("[");
    		sb.append(localAddress);
    		sb.append("]");
    	}
    	else {
    		sb.append(localAddress);
    	}
    	sb.append("->");
    	if (remoteAddress.contains(":")) {
    		sb.append("[");
    		sb.append(remoteAddress);
    		sb.append("]");
    	}
    	else {
    		sb.append(remoteAddress);
    	}
    	sb.append(":");
    	sb.append(port);
    	return sb.toString();
    }

    public static void includeSocketParams(Map parameters, IStackElement data) {
    	includeSocketParams(parameters, data,null,null);
    }
    /**
     * Numbers the stack element's sockets from 1. elements, when given, collects every socket
     * seen, and filterElements, when given, skips sockets already in it. Skipped sockets use no
     * index, so with three sockets and the second one skipped, the keys end in 1 and 2.
     */
    public static void includeSocketParams(Map parameters, IStackElement data, HashSet<SocketTransactionElement> elements, HashSet<SocketTransactionElement> filterElements) {
        if (data != null)
        {
            Iterator i = data.getAppMapSocketCursors();
            if (i != null)
            {
            	int index = 1;
            	while (i.hasNext())
            	{            	
                    SocketTransactionElement element = (SocketTransactionElement)i.next();
                    if (elements != null)
                    {
                    	elements.add(element);
                    }
                    if (filterElements !=null && filterElements.contains(element))
                    {
                    	continue;
                    }
                    int currentIndex=index++;
                    includeSocketParams(currentIndex, element, parameters);
                }
            }
        }
    }
    
    /**
     * Writes one socket's details under keys ending in socketIndex, such as "Remote Port2". Each
     * value is added only when present, and the port only when it is positive.
     */
    public static void includeSocketParams(int socketIndex, SocketTransactionElement element, Map parameters) {

        if (element.hasMetrics())
            parameters.put("Socket"+ socketIndex, element.getSocketDescription());

        String remoteServerHost = element.getHostName();
        String remoteServerAddress = element.getHostAddress();
        String localServerAddress = element.getLocalAddress();
        int port = element.getPort();

        if (remoteServerHost != null)
            parameters.put(new StringBuilder("Remote Server Name").append(socketIndex).toString(), remoteServerHost);

        if (remoteServerAddress != null)
            parameters.put(new StringBuilder("Remote Server Address").append(socketIndex).toString(), remoteServerAddress);

        if (port > 0)
            parameters.put(new StringBuilder("Remote Port").append(socketIndex).toString(), Integer.toString(port));

        if (localServerAddress != null)
        {
            parameters.put(new StringBuilder("Local Address").append(socketIndex).toString(), localServerAddress);
        }
    }

    /**
     * Runs the legacy pessimistic filters against a single component; doHarvest calls this per
     * component until one passes.
     */
    private static boolean passesLegacyTailFilters(TransactionComponentData root, TransactionCollectStatus tcs){
        return FilterController.pessimisticLegacyFiltersExecute(root, tcs);
    }
    
    /**
     * Set only by the static initializer from the deep-instrumentation property; every deep or
     * auto tracing branch in this class checks it together with the deep-tracing setting.
     */
    public static boolean fIntelligentInstrumentationEnabled;
    public static final String kIntelligentInstrumentationEnablingProperty = 
        "introscope.agent.deep.instrumentation.enabled";
    public static final boolean kIntelligentInstrumentationEnablingPropertyDefaultValue = true;
    public final static String kLanguageDefaultValue = "java";
    /**
     * Written into the root's and the business wrapper's "Language" parameter; it is volatile, so
     * a value set by one thread is seen by harvesting threads.
     */
    public volatile static String fLanguage = kLanguageDefaultValue;
}
