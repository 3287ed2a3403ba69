/*
 * Agent tracer that turns a traced call into an AppMap node: on entry it pushes a map component
 * onto the per-thread blame stack, and on exit it removes it again. The class is both the tracer
 * factory and the tracer, so ITracerFactory_allocateTracer hands out the same instance for every
 * call. Per-call progress is kept in InvocationData, as a component name and a bitmask of
 * completed steps for each tracer index. ITracer_finishTrace reads both to undo exactly what
 * ITracer_startTrace did, even after a failed step. When metrics are enabled, a per-thread metric
 * name map is pushed and popped through MetricNamesThreadLocalHelper, and notifyFormatting fills
 * it as metric names are formatted.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.IMetricNameFormatListener;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppMapService;
import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean.IUniqueCandidate;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

/**
 * Attempts to attach Introscope AppMap data to the currently
 * executing AppMap Node.
 */
public class AppMapEnablingTracer
extends ABundledTracerFactory
implements ITracer, IMetricNameFormatListener, IOSGiClassPlugin
{	

    /**
     * The custom name formatter is asked to fill this placeholder; getUrl returns
     * kNoUrlFormatterResult when there is no formatter.
     */
    private static final String kUrlFormatPlaceholder = "{url}";
    private static final String kNoUrlFormatterResult = "None";
    
    /**
     * Adds the formatted database connection url to the parameters
     * of a Database node when its map component is removed.
     */
    private class DatabaseCallback implements IComponentParameterCallback
    {

        /**
         * Invocation data of the call being finished, kept so the url is formatted only when
         * removeMapComponent asks for parameters.
         */
        private final InvocationData fData;

        DatabaseCallback(InvocationData data)
        {
            fData = data;
        }

        public void IComponentParameterCallback_addParameters(Map parameters)
        {
            // Reads the outer tracer's fNodeType, so only tracers configured with nodeType
            // "Database" add the connection; a null map is skipped.
            if(parameters != null && AppMapService.isCatalystIntegrationEnabled() && "Database".equals(fNodeType))
            {
                // A failure to format the url is only traced, so it cannot stop the removal of the
                // map component.
                try {
                    parameters.put("DatabaseConnection", getUrl(fData));
                } catch (Throwable t) {
                    if(fFeedback.isTraceEnabled(kModule))
                    {
                        fFeedback.trace(kModule, "Cannot get Database information:" + t.getMessage());
                    }
                }
            }
        }
    }
    
    /**
     * Module for feedback
     */
    private static final Module kModule = new Module("AppMapEnablingTracer");
	
    /**
     * Bit flags OR-ed into the per-tracer transactional state: 1 means a metric map was pushed, 2
     * means the map component was removed.
     */
    private static final int kNoOperationsPerformed = 0;
    private static final int kAddedMetrics = 1;
    private static final int kRemovedComponent = 2;
    
    /**
     * Shared by every invocation because the factory returns itself as the tracer; overwritten at
     * each startTrace.
     */
    private boolean fTracingEnabled;
    /**
     * Cached "nodeLevel" and "ownerType" parameters; a null result is looked up again on the next
     * call.
     */
    private String fStackTypeHierarchyLevelString;
    private String fStackTypeOwnerTypeString;
    /**
     * Starts true, so an instance built by the no-argument constructor stays shut off; only a
     * successful initialising constructor clears it.
     */
    private boolean fShutoff =true;
    private String fNodeType;
    private IAppMapDecisionSupportBean fOracle;
    /**
     * Refreshed in startTrace from the agent's feedback channel, then reused by finishTrace and
     * getMapComponent.
     */
    private boolean fIsTraceEnabled = false;
    private IModuleFeedbackChannel fFeedback;
    private final static String kName = "AppMapEnablingTracer";
    private static final String kBoundaryType = "boundaryType";
    private static final String kBoundaryTypeBackend = "Backend";
    /**
     * True only when the "boundaryType" parameter equals "Backend"; backend calls are traced even
     * when intermediate nodes are disabled.
     */
    private final boolean fIsBackend;
    
    /**
     * Leaves feedback and oracle unset, so fShutoff remains true and this instance never traces.
     */
    public AppMapEnablingTracer()
    {
    	fIsBackend = false;
    }

    public AppMapEnablingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
        
        // A failure while getting the feedback channel or the oracle shuts the tracer off instead
        // of failing construction; the warning has its own try so a failure there is ignored too.
        try
        {
        	fFeedback = agent.IAgent_getModuleFeedback();
            fOracle = AppMapService.getOracleInstance();
        	fShutoff = false;
        } 
        catch(Throwable t)
        {
        	try
        	{
        		getAgent().IAgent_getModuleFeedback().warn(kModule,"Tracer failed initialization");
        		getAgent().IAgent_getModuleFeedback().verbose(kModule,"Tracer failed initialization", t);
        	}
        	catch(Throwable ex)
        	{
        		//ignore;
        	}
        	fShutoff = true;
        }

        if(!fShutoff)
        {
            fNodeType = getParameter("nodeType");
            
        	String boundaryType = getParameter(kBoundaryType);
            if(boundaryType != null && boundaryType.equals(kBoundaryTypeBackend))
            	fIsBackend = true;
            else
            	fIsBackend = false;
        	// A missing stack type for the configured nodeLevel and ownerType also shuts the
        	// tracer off, since start and finish both need it.
        	fShutoff |= getStackType() == null;
        }
        else
        {
        	// fIsBackend is final, so each branch must assign it exactly once.
        	fIsBackend = false; //ok since it's shutoff;
        }
    }
    
    /**
     * Returns itself for each invocation; per-call state lives in InvocationData under
     * newTracerIndex, not in this object.
     */
    public ITracer ITracerFactory_allocateTracer(int newTracerIndex, InvocationData data)
    {
        return this;
    }

    public final void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer)
    {
        // NO OP
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff()
    {
        // Also reports shut off while the AppMap service has not started or AppMap is disabled, so
        // the answer can change at run time while fShutoff cannot.
        return (fShutoff || (!AppMapService.hasStarted()) || !AppMapService.isAppMapEnabled());
    }

    /**
     * A null component name means startTrace added no component, so nothing is done. Normally the
     * component is removed with a DatabaseCallback and the metric map popped, leaving state 2, so
     * the finally block does nothing. If a step throws, or metrics were disabled between start and
     * finish, the finally block sees the leftover bits and pops what is still pushed; throwables
     * other than those caught there still propagate afterwards.
     */
    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
        String component = data.getComponentNameAt(tracerIndex);
    	
        if(component!=null)
        {
            try
            {
                IStackType stackType = getStackType();
                IBlameStack stack = data.getStack(getComponentTracer(), true);
                getComponentTracer().removeMapComponent(stack, stackType, component, new DatabaseCallback(data));
                // Set right after removal so the finally block does not pop the component a second
                // time.
                data.setAppMapTransactionalStateAt(data.getAppMapTransactionalStateAt(tracerIndex) | kRemovedComponent, tracerIndex);
                
                if(AppMapService.areMetricsEnabled())
                {
                    if(fIsTraceEnabled)
                    {
                    	fFeedback.trace(kModule, "popping metrics for " + component );
                    }
                    popMetricNamesMap(stackType);
                    // Clears bit 1 to record that the metric map is gone, for example turning
                    // state 3 into 2.
                    data.setAppMapTransactionalStateAt(data.getAppMapTransactionalStateAt(tracerIndex) & ~kAddedMetrics, tracerIndex);
                }
            }
            catch(ThreadDeath td)
            {
            	throw td;
            }
            finally
            {
                // Worked case: metrics were pushed (state 1) and removeMapComponent throws, so bit
                // 2 is unset and bit 1 still set, and both the metric map and the component are
                // popped here.
                int transactionState = data.getAppMapTransactionalStateAt(tracerIndex);

                if((component != null) || (transactionState !=0 ))
                {
                    boolean needToCleanMetrics = (transactionState & kAddedMetrics) == kAddedMetrics;
                    boolean needToCleanComponent = ((component != null) &&
                    		                       (transactionState & kRemovedComponent) != kRemovedComponent);
                    
                    if(needToCleanMetrics || needToCleanComponent)
                    {
                        IStackType stackType = getStackType();

                        // A failing metric pop is ignored so that the component can still be
                        // popped below.
                        try 
                        {
	                        if(needToCleanMetrics)
	                        {
	                            popMetricNamesMap(stackType);
	                        }
                        }
                        catch(ThreadDeath td)
                        {
                        	throw td;
                        }
                        catch(Throwable t)
                        {
                        	// ignore
                        }
	                        
                       if(needToCleanComponent)
                       {
    	                    IBlameStack stack = data.getStack(getComponentTracer(), true);
    	                    getComponentTracer().popMapComponent(stack, stackType , component);
                        }
                    }
                }
            }
        }
    }

    /**
     * Before any early return, the state at this index is reset to 0, so finishTrace never sees
     * bits left by an earlier call. It then decides whether this call becomes a map node, adds the
     * component and, if metrics are on, pushes a metric name map.
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        //just for finishing trace use
        data.setAppMapTransactionalStateAt(kNoOperationsPerformed, tracerIndex);
        // Checked on every call because shutoff also depends on AppMap service state.
        fTracingEnabled = !ITracerFactory_isShutoff();
        
        if(!fTracingEnabled)
            return;
            
        IBlameStack stack = data.getStack(getComponentTracer(), true);
        
        // do not start a trace if sampling is on
        if(getComponentTracer().getSamplingSkipFlag(stack))
            return;
        
        // Non-backend calls become nodes only when intermediate nodes are enabled or the
        // invocation carries an "AppMap.NewName" entry.
        if(!fIsBackend && !AppMapService.isIntermediateNodesEnabled())
        {
        	if(data.get("AppMap.NewName") == null)
        		return; //skip it, unless it's a back end
        }
            
        fIsTraceEnabled = getAgent().IAgent_getModuleFeedback().isTraceEnabled(kModule);
        
        IStackType stackType = getStackType();

        String component = getMapComponent(data);
        
        // For backends, a component equal to the last one on the stack is skipped, so nested calls
        // to the same backend yield a single node.
        if(fIsBackend && getComponentTracer().peekLastMapComponentWasMe(stack, stackType, component))
        {
        	if(fIsTraceEnabled)
        	{
        		fFeedback.trace(kModule, "MapEnablingTracer(" + getStackTypeOwnerTypeString() + "): skipping component " + component);
        	}
        }
        else //do the work
        {
            /*get the host name, process name & agent name of this agent
            (in that order) and set them into the shared cross-process data. */
            String[] triplet = getAgent().IAgent_getHostProcessAgentTriplet();
            // Host, process and agent names go into the shared cross-process data only when
            // exactly three values come back; otherwise the problem is only traced.
            if(triplet.length != 3)
            {
                if(fIsTraceEnabled)
                {
                	fFeedback.trace(kModule, "MapEnablingTracer: error while accessing agent name. MapTracer may not run correctly for " + component);
                }
            }
            else
            {
            	SharedCrossProcessData cache = getSharedProcessDataCache();
            	
                AppMapCrossProcessHelper.setCallingHost(cache, triplet[0]);
                AppMapCrossProcessHelper.setCallingProcess(cache, triplet[1]);
                AppMapCrossProcessHelper.setCallingAgent(cache, triplet[2]);
            }
            
            // Node parameters: the outgoing sequence id when one exists, and the configured
            // nodeType, which may be null.
            HashMap params = new HashMap(3);

            String paramVal1 = fetchCurentOutgoingSeqId();
            String paramName1 = "OutgoingSeqNo";
            
	        if(paramVal1 != null)
	        {
            	params.put(paramName1, paramVal1);
	        }
        	params.put("nodeType", fNodeType);
	        
        	getComponentTracer().addMapComponent(stack, stackType, component, params);
            
            // Storing the name here is what makes ITracer_finishTrace remove the component later.
            data.setComponentNameAt(component, tracerIndex);
            
            if(AppMapService.areMetricsEnabled())
            {
                AUniqueCandidate candidate = getUniqueCandidateMetricSet(data, component);
             
                // The pushed map is what notifyFormatting fills for this component; bit 1 tells
                // finishTrace to pop it.
                pushMetricNamesMapNoCheckUniqueness(stackType, candidate);
                data.setAppMapTransactionalStateAt(data.getAppMapTransactionalStateAt(tracerIndex) | kAddedMetrics, tracerIndex);
            }
        }
    }

	/**
	 * Given an InvocationData object, return the url placeholder formatted
	 * by the custom name formatter. If there is no custom name formatter,
	 * returns a fixed String.
	 */
	private Object getUrl(InvocationData data) {
		INameFormatter f = getCustomNameFormatter();
		if ( f != null )
		{
			String statement = kUrlFormatPlaceholder;
			
			return f.INameFormatter_format(statement, data);
		}
		return kNoUrlFormatterResult;
	}

	/**
	 * Identifies this node's metric set by component, owner type, node level and the probe's
	 * class, method name and descriptor.
	 */
	private AUniqueCandidate getUniqueCandidateMetricSet(InvocationData data, String component)
	{
		AUniqueCandidate candidate = AUniqueCandidate.
		getInstance(component,
				getStackTypeOwnerTypeString(),
				getStackTypeHierarchyLevelString(),
				data.getProbeInformation().getProbeIdentification().getRuntimePackageAndClassName(),
				data.getProbeInformation().getProbeIdentification().getProbeMethodName(),
				data.getProbeInformation().getProbeIdentification().getProbeMethodDescriptor());
		return candidate;
	}
	
	/**
	 * Return node Level as a String
	 */
	private String getStackTypeHierarchyLevelString()
	{
		if(fStackTypeHierarchyLevelString == null)
		{
			fStackTypeHierarchyLevelString = getParameter("nodeLevel");
		}
		return fStackTypeHierarchyLevelString;
	}
	
	/**
	 * Returns the owner type as a String
	 */
	private String getStackTypeOwnerTypeString()
	{
		if(fStackTypeOwnerTypeString == null)
		{
			fStackTypeOwnerTypeString = getParameter("ownerType");
		}
		return fStackTypeOwnerTypeString;
	}
	
	/**
	 * Returns the stack type 
	 */
	private IStackType getStackType()
	{
		// Looked up on every call; each null result logs a warning naming the probe method and
		// both parameters.
		IStackType result = AppMapService.getStackType(getStackTypeHierarchyLevelString(), getStackTypeOwnerTypeString());
        if(result == null)
        {
        	ProbeIdentification probe = getProbeIdentification();
        	getAgent().IAgent_getModuleFeedback().warn(kModule,
        			"Tracer " + 
        			probe.getRuntimePackageAndClassName() + "." +
        			probe.getProbeMethodName() +
        			probe.getProbeMethodDescriptor() + 
        			" does not have correct parameters [nodeLevel, ownerType] " + getStackTypeHierarchyLevelString() + ";" + getStackTypeOwnerTypeString());
        }
        return result;
	}
	
	/**
	 * Fetch the outgoing sequence Id from the shared cross-process data
	 */
	private String fetchCurentOutgoingSeqId()
	{
	    // Stays null when there is no cross-process cache or no sequence id, and startTrace then
	    // leaves out the OutgoingSeqNo parameter.
	    String outSeqId = null;
        SharedCrossProcessData cache = getSharedProcessDataCache();
        
        if(cache != null)
        {
	        SequenceId seq = cache.getSeqID();
	        if(seq != null)
	        {
	        	outSeqId = seq.getSequenceIdOutgoingFormat();
	        }
        }
            
        return outSeqId;
	}
	
	private String getMapComponent(InvocationData data)
	{
		String component = formatParameterizedName(data);
		if(fIsTraceEnabled)
		{
			fFeedback.trace(kModule, "running for component " + component + ";" + getStackTypeOwnerTypeString() + ";" + getStackTypeHierarchyLevelString() );
		}
		return component;
	}
	
    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.IMetricNameFormatListener#notifyFormatting(java.lang.String, java.lang.String)
     */
    public void notifyFormatting(String nameParameter, String result)
    {
        // Metric names are recorded only while the tracer is active and metrics are enabled, into
        // the map pushed last on this thread.
        if(!ITracerFactory_isShutoff() && AppMapService.areMetricsEnabled())
        {
        	MetricNamesThreadLocalHelper.addMetricName(nameParameter, 
        											   result, 
        											   getAgent().IAgent_getModuleFeedback());
        }
    }
    
    private void popMetricNamesMap(IStackType myType)
    {
        // Push and pop act only for the class-method-app stack type and do nothing for other
        // types, so the per-thread stack stays balanced as long as both ends get the same stack
        // type.
        if(myType == AppMapService.kStackTypeClassMethodApp)
        {
        	MetricNamesThreadLocalHelper.popMetricNamesMap ();
        }
    }
    
    private void pushMetricNamesMapNoCheckUniqueness(IStackType myType, IUniqueCandidate candidate)
    {
        if(myType == AppMapService.kStackTypeClassMethodApp)
        {
            MetricNamesThreadLocalHelper.pushActiveMetricNameMap(candidate);            
        }
    }
    
   
    public void ITracerFactory_addMetricNameFormatListener(IMetricNameFormatListener metricNameFormatListener)
    {
        // NO OP - this tracer is its own listener
    }
    
    protected static SharedCrossProcessData getSharedProcessDataCache()
    {
        return ComponentTracer.staticGetCrossProcessDataCache();
    }

	public Class getPluginClass() {
		return AppMapEnablingTracer.class;
	}

	public String getName() {
		return AppMapEnablingTracer.class.getName();
	}

}
