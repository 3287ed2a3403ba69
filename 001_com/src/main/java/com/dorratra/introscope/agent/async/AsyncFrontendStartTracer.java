/*
 * Traces the entry into an async frontend component: on start it either reuses the frontend
 * invocation already cached for the transaction or builds a new one, and only a new one is given a
 * business transaction, pushed on the async virtual stack and cached. Each start takes the
 * transaction's current sampling result, records it on the frontend and leaves a derivative result
 * in the transaction for later fragments. prepareFrontend reads caller ids, the transaction id and
 * the correlation GUID from the cross-process correlation cache and forwards the caller timestamp
 * and upstream GUIDs. On finish, the frontend is popped only when isAsyncStarted returns false.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.ISamplingResult;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.ThreadCorrelationId;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The tracer to insert at entry to a Frontend Component
 *
 */
public class AsyncFrontendStartTracer extends AsyncFrontendTracer
{
	/**
	 * Feedback channel from the agent, used for the sampling debug lines and the missing-frontend
	 * message.
	 */
	protected final IModuleFeedbackChannel feedback;
    protected static Module module = new Module("AsyncFrontendStartTracer");
    /**
     * Async virtual stack obtained for this agent; start pushes frontends onto it and finish pops
     * them.
     */
    protected final AsyncVirtualStack asyncStack;
	protected final IAgent agent;

    public AsyncFrontendStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
		    Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
		this.feedback = agent.IAgent_getModuleFeedback();
        this.asyncStack = AsyncVirtualStack.getInstance(agent);
		this.agent = agent;
    }

    /**
     * Adds the fragment prefix to the given root name.
     */
	@Override
	protected String getFrontendNameForComponent(String rootName)
	{
		// Used when the component is named for fragments reported by frontend, so those names
		// carry the fragment prefix.
		return AsyncVirtualStack.addFragmentPrefix(rootName);
	}
	
	/**
	 * Implemented by inheriting class to provide a name per specific logic of that class.
	 */
	protected String getFrontendNameForAsyncComponent(InvocationData data, String rootName)
	{
		// Calls the superclass version directly, which skips this class's override and so gives
		// the new frontend's name without the fragment prefix.
		return super.getFrontendNameForComponent(rootName);
	}

    /**
     * When fragments are reported by frontend, names the component after the current frontend.
     *
     */
	@Override
    protected String getComponentName(InvocationData data)
	{
    	// Without per-frontend fragment reporting, naming is left wholly to the superclass.
    	if (!AsyncVirtualStack.reportFragmentsByFrontend())
    	{
    		return super.getComponentName(data);
    	}
    	
    	String frontendName = data.getComponentName();
    	String name = super.formatParameterizedName(data);
    	
    	// Combines the component name already on the invocation data, such as the name forced in
    	// ITracer_startTrace, with this probe's parameterized name, then adds the fragment prefix.
    	name = AsyncVirtualStack.formatFragmentName(frontendName, name);
    	
    	return getFrontendNameForComponent(name);
	}
	
	/**
	 * Whether the tracer starts a new async invocation (default) or passes the invocation on.
	 */
	protected boolean isAsyncStarted(InvocationData data)
	{
		// Because this returns true, ITracer_finishTrace here never pops the frontend; a subclass
		// that returns false makes finish look up the cached frontend and pop it.
		return true;
	}
	
	/**
	 * This method prepares the information necessary to represent a frontend
	 * component, including its correlationGuid value.
	 */
	public AsyncTransactionContext.AsyncComponentInvocation prepareFrontend(String componentName, InvocationData data,
			IAsyncMetricProvider metricProvider)
	{
        // Builds a fresh invocation on every call and never returns null.
        AsyncTransactionContext.AsyncComponentInvocation info = new AsyncTransactionContext.AsyncComponentInvocation();
        ThreadCorrelationId corrid = new ThreadCorrelationId();	
        SharedCrossProcessData cache = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();

        info.callerTxId = cache.getStringParamIn("TxnTraceId");
        info.callerComponentID = cache.getStringParamIn("Caller Component ID");
        // With no transaction id in the cache, a new transaction is prepared and the id read
        // again, so it is normally set here.
        info.transactionId = CrossProcessCorrelationAdmin.getTransactionIdFromCacheForSnapshot(data);
        if (info.transactionId == null)
        {
        	CrossProcessCorrelationAdmin.prepForNewTransaction(agent, data);
            info.transactionId = CrossProcessCorrelationAdmin.getTransactionIdFromCacheForSnapshot(data);
        }
        info.correlationGuid = cache.getCorrelationID();
        info.componentName = componentName;
        info.frontendInfo = null;
        // The frontend starts out marked alive.
        info.isFrontendAlive = new AtomicBoolean(true);
        
        // pass the caller timestamp back out
        String callerTimestamp = cache.getStringParamIn("CallerTimestamp");
        if(callerTimestamp != null)
        	cache.addParamOut("CallerTimestamp", callerTimestamp);

        // Upstream GUIDs received from the caller are copied to the outgoing parameters when
        // present.
        List<String> upstreamGuids = cache.getListParamIn("UpstreamGUIDCache");
        if(upstreamGuids != null)	// if there is an upstream, pass it on.
        {
        	cache.addParamOut("UpstreamGUIDCache", upstreamGuids);
        }

        SharedCrossProcessData outgoingCorId = corrid.getOutgoingNonSerializedCrossProcessData();

		// drop the outgoing transaction id
		cache.removeParamOut("TxnTraceId");
		corrid = new ThreadCorrelationId(outgoingCorId);


        return info;
	}
			
    @Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        // A null result means no frontend is cached for this transaction yet, so this call creates
        // one.
        AsyncTransactionContext.AsyncComponentInvocation frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(data);
        boolean startFrontend = (frontendInfo == null);

        if (startFrontend)
        {
            String name = super.formatParameterizedName(data);
            String component = getFrontendNameForAsyncComponent(data, name);

            // The component name is interned through the async stack before the invocation is
            // built.
            frontendInfo = prepareFrontend(AsyncVirtualStack.internAsyncString(component), data, this);
        }

        // The component name is set on the data before the superclass starts the trace, so the
        // trace is created under the frontend's name.
        if (frontendInfo != null)
        {
            // Forcing component name during trace creation
            data.setComponentName(frontendInfo.componentName);
        }

        super.ITracer_startTrace(tracerIndex, data);

        if (startFrontend)
        {
            // An existing business transaction on the data is reused; otherwise one is created for
            // the first frontend and registered only if creation succeeded.
            IBizTrx bizTrx = (IBizTrx)data.get("BusinessTrxData");
            if (bizTrx == null)
            {
                String component = frontendInfo.componentName;
            	bizTrx = fBizDefSupport.createFirstFrontendBusinessTransaction(component, data);
            	
            	if (bizTrx != null)
            	{
                    fBizDefSupport.setFirstFrontendBusinessTransaction(component, data);
            	}
            }

            // Only an identifying business transaction names BT metrics: a downstream one uses its
            // downstream metric name, any other its full name.
            if (bizTrx != null && bizTrx.isIdentifying())
            {
            	boolean isDownStream = bizTrx.isDownstream();
            	String metricName = null;
            	
            	if (isDownStream)
        		{
        			metricName = bizTrx.getBizDownStreamMetricName();
        		}
            	else
            	{
        			metricName = bizTrx.getBizFullName();
            	}
            	
            	frontendInfo.bizTrxName = metricName;
            	frontendInfo.bizTrx = bizTrx;
            }
        	
        	// The object returned by push replaces frontendInfo and is what gets cached, so later
        	// tracers in the same transaction find it and skip the start steps.
        	frontendInfo = asyncStack.push(frontendInfo, data, this);
        	asyncStack.putAsyncFrontendInfoToTransactionCache(data, frontendInfo);

            // We have to add the parameter only in the first frontend transaction trace
        	final AsyncTransactionContext.AsyncComponentInvocation info = frontendInfo;
            // The callback captures the pushed invocation and, when its transaction id is not
            // null, adds it as FrontendTxnTraceId to the trace parameters.
            data.setParameterCallback(new IInvocationDataParameterCallback()
            {
            	@Override
                public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters)
                {
                	if (info != null)
                	{
                        String frontendTxid = info.transactionId;
                        if (frontendTxid != null)
                        {
                            parameters.put("FrontendTxnTraceId", frontendTxid);
                        }
                	}
                }
            });
        }

        // Mark the frontend as sampled and hand a derivative result on
		TransactionCollectStatus tcs = data.getTransactionCollectionStatus();
		// The frontend keeps the original sampling result, and the transaction gets a derivative
		// of it; a result that is already derivative is only logged and is then handled the same
		// way.
		ISamplingResult sampled = tcs.getSampled();
		feedback.debug(ISamplingResult.kSamplingModule, "Creating frontend component, sampled="+sampled);
		if (sampled != null)
		{
			if (sampled.isDerivative())
			{
				feedback.debug(ISamplingResult.kSamplingModule, "While creating frontend component found that result is derivative already, sampled="+sampled);
			}
			asyncStack.markSampled(frontendInfo, sampled);
			ISamplingResult derivative = sampled.derivativeSamplingResult();
			feedback.debug(ISamplingResult.kSamplingModule, "For sampled="+sampled+" created derivative="+derivative+" and set it to the main fragment");
			tcs.setSampled(derivative);
		}
    }

    @Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
        // Runs only for subclasses whose isAsyncStarted returns false; a missing cached frontend
        // is logged at debug level and nothing is popped.
        if (!isAsyncStarted(data))
        {
	        AsyncVirtualStack asyncStack = this.asyncStack;
	        AsyncTransactionContext.AsyncComponentInvocation frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(data);
	        if (frontendInfo == null)
	        {
	        	if (feedback.isDebugEnabled(module))
	        		feedback.debug(module, "Failed to find correlated frontend info. " +
	        			data.getProbeInformation().getProbeIdentification().getProbeClassName()+
	        			"."+data.getProbeInformation().getProbeIdentification().getProbeMethodName());
	        }
	        else
	        {
	        	asyncStack.pop(frontendInfo, data, this);
	        }
        }
        
        // The superclass finish runs in every case, whether or not a pop happened.
        super.ITracer_finishTrace(tracerIndex, data);
    }
}
