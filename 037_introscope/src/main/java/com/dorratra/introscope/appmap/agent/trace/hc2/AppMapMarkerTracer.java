/*
 * Records a map component for a probed call on each AppMap stack type the tracer is configured
 * for, and marks the call as a cross-process boundary when asked to. The constructor reads the
 * probe parameters once: "nodeLevel" × "ownerType" pairs become stack types, and the tracer is
 * shut off when no pair resolves. ITracer_startTrace pushes the invocation as the AppMap cursor
 * and names this tracer as calling component in the shared cross-process data. ITracer_finishTrace
 * replays start, finish and shutdown on every stack, then restores the parent provider and pops
 * the cursor. Metric names gathered through notifyFormatting live in a thread-local helper between
 * the replay start and shutdown steps.
 */
package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.blame.IAppMapStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ATracerFactory;
import com.dorratra.introscope.agent.trace.ICacheableInvocationDataTracerFactory;
import com.dorratra.introscope.agent.trace.IMetricNameFormatListener;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.transactiontrace.CrossCorrelationStringParameterProvider;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppMapService;
import com.dorratra.introscope.appmap.agent.AppMapStack;
import com.dorratra.introscope.appmap.agent.trace.AUniqueCandidate;
import com.dorratra.introscope.appmap.agent.trace.AppMapCrossProcessHelper;
import com.dorratra.introscope.appmap.agent.trace.MetricNamesThreadLocalHelper;
import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * Tracer that records AppMap marker components on the configured AppMap stacks.
 */
public class AppMapMarkerTracer extends ABundledTracerFactory implements IAppMapReplayerTracer, ITracer,IOSGiClassPlugin,CrossCorrelationStringParameterProvider,ICacheableInvocationDataTracerFactory,IMetricNameFormatListener{
	private static final String kName = "AppMapMarkerTracer";
	/**
	 * Feedback module under which every warning, error and trace message of this tracer is logged.
	 */
	private static final Module kModule = new Module(kName);
	
	
	
	
	
	
	
		
	/**
	 * Empty default, so the stack type array is never null, even for an instance that was never
	 * configured.
	 */
	private static final IStackType[] kUndefinedStackType = new IStackType[0];
	private static final String kBoundaryType = "boundaryType";
	/**
	 * Compared case-sensitively with the "boundaryType" probe parameter to decide fIsBackend.
	 */
	private static final String kBoundaryTypeBackend = "Backend";


	/**
	 * Set from the agent in the full constructor; the no-argument constructor leaves it null.
	 */
	private IModuleFeedbackChannel fFeedback;
	/**
	 * Starts true, so an instance built with the no-argument constructor always reports itself
	 * shut off.
	 */
	private boolean fShutoff = true; //set to true when initialization fails or no stack type is configured
	
	
	
	
	
	/**
	 * These fields are computed once in the constructor.
	 */
	private IAppMapDecisionSupportBean fOracle;
	/**
	 * Value of the "nodeType" parameter; it is sent as a map component parameter, returned by
	 * getParam, and "Database" enables the connection parameter.
	 */
	private String fNodeType;
	/**
	 * True only when "boundaryType" is exactly "Backend"; backend markers are recorded even when
	 * intermediate nodes are disabled.
	 */
	private final boolean fIsBackend;
	/**
	 * Any value of "isCrossProcess", even an empty one, turns on the cursor push and the
	 * calling-component updates.
	 */
	private volatile boolean fShouldDoCrossInfo;
	/**
	 * Any value of "isForcedCrossProcess" is passed to the replayer and also counts as enabling
	 * intermediate nodes in replay_startTrace.
	 */
	private volatile boolean fIsForcedFirstCrossProcess;
	private volatile IStackType[] stackType = kUndefinedStackType;
	/** fIsOneStack is true when stackType.length == 1 */
	private volatile boolean fIsOneStack = false;
	/** fIsNoStack is true when stackType.length == 0 */
	private volatile boolean fIsNoStack = false;
	
	
	/**
	 * Holds the invocation whose component is being removed, so that parameters can be added to
	 * that component when it is sent.
	 */
	private class DatabaseCallback implements IComponentParameterCallback{
	    
	    private final InvocationData fData;
	    DatabaseCallback(InvocationData data){
	        fData = data;
	    }
        /**
         * Copies the "x-apm-bt" map from the invocation data when present, and adds
         * "DatabaseConnection" only for Database nodes with Catalyst integration enabled.
         */
        public void IComponentParameterCallback_addParameters(Map parameters) {
        	if (fData.get("x-apm-bt") != null) {
        	 Map bt = (Map)fData.get("x-apm-bt");
        	 parameters.put("x-apm-bt", bt);
        	}
        	
        	if (fData.get("x-apm-bt") != null) {
           	 Map bt = (Map)fData.get("x-apm-bt");
           	 parameters.put("x-apm-bt", bt);
           	}
        	
        	if(parameters != null && AppMapService.isCatalystIntegrationEnabled() && "Database".equals(fNodeType)){
        	    // Any Throwable from URL formatting is caught, so the component is still removed;
        	    // the failure is logged only at trace level.
        	    try{
        	        parameters.put("DatabaseConnection", getUrl(fData));
        	    }catch(Throwable t){
        	        if(fFeedback.isTraceEnabled(kModule))
                    fFeedback.trace(kModule,new StringBuffer() .append("Cannot get Database information:").append(t.getMessage()).toString());
        	    }
        	}
        }
        
        
        
        private static final String kNoUrlFormatterResult = "None";
        private static final String kUrlFormatPlaceholder = "{url}";
        
        /**
         * Formats the "{url}" placeholder with the custom name formatter, or returns "None" if there is none.
         */
        private Object getUrl(InvocationData data){
            // Without a custom name formatter the connection is reported as "None".
            INameFormatter formatter = getCustomNameFormatter();
            if(formatter == null){return kNoUrlFormatterResult;}
            // The formatter resolves the "{url}" placeholder against the invocation data.
            String s = kUrlFormatPlaceholder;
            return formatter.INameFormatter_format(s,data);
        }
	    
	}
	
	
	
	/**
	 * fIsBackend is final, so even this constructor must assign it.
	 */
	public AppMapMarkerTracer(){
	    fIsBackend = false;
	}
	
	public AppMapMarkerTracer(IAgent agent,AttributeListing parameters,ProbeIdentification probeIdentification,Object sampleTracedObject){
		super(agent,parameters,probeIdentification,sampleTracedObject);
		
		// A failure while fetching feedback or the oracle leaves the tracer shut off instead of
		// throwing from construction.
		try {
			fFeedback = agent.IAgent_getModuleFeedback();
			fOracle = AppMapService.getOracleInstance();
			
		   fShutoff = false;
		}
		catch (Throwable t) {
			// Logging is wrapped in its own try because the agent may be the part that failed.
			try {
				getAgent().IAgent_getModuleFeedback().warn(kModule, "Tracer failed initialization");
				getAgent().IAgent_getModuleFeedback().verbose(kModule, "Tracer failed initialization", t);
			} catch (Throwable tt){
				//do nothing
			}
			fShutoff = true;
		}
		
		
		
		// Parameters are read only after initialization succeeded; each branch assigns the final
		// fIsBackend exactly once.
		if (!fShutoff) {
			fNodeType = getParameter("nodeType"); //used later
			String boundaryType = getParameter("boundaryType");
			
			
			if (boundaryType != null && boundaryType.equals(kBoundaryTypeBackend)) {
			   fIsBackend = true;
			} else {
				fIsBackend = false;
			}
		
			// Must run after fFeedback is set, because invalid level/owner pairs are reported
			// through it.
			initializeStackType();
			// With no usable stack type the tracer stays shut off for its whole life; nothing
			// later recomputes this.
			fShutoff |= fIsNoStack;//computed once here rather than on each call
		
			// Consider this tracer to be a cross-process boundary if the parameter is set
			fShouldDoCrossInfo = getParameter("isCrossProcess") != null;
			
			// If configuration asks for it or need to force map visualization ...
			fIsForcedFirstCrossProcess = getParameter("isForcedCrossProcess") != null;
			
		} else {
			fIsBackend = false;
		}
	}

	

	private IStackType[] getStackType() {
		return stackType;
	}
	
	

	
	/**
	 * pushes this object as a new cursor on the application map thread local stack.
	 */
	public void ITracer_startTrace(final int tracerIndex,final InvocationData data) {
		// Aborted transactions get neither a cursor nor cross-process updates.
		if(data.isTransactionAborted()){return;}
		
		if (fShouldDoCrossInfo) {
			
			// Pushing the cursor is what lets getParam find this invocation later through
			// VirtualStack.peekAppMap.
			VirtualStack.pushAppMap(this,data);//push
			
			IStackType[] types = getStackType(); //retrieve (can be length 1)
			// Both branches do the same work; the single-stack branch just avoids the loop for the
			// common case.
			if(!fIsOneStack) {
				//the stack is a multiple stack 
				SharedCrossProcessData cache = data.getSharedCrossProcessData();
				for(int i=0; i < types.length; i++) {
					AppMapCrossProcessHelper.setCallingComponentName(cache, types[i], this);
					AppMapCrossProcessHelper.setCallingComponentType(cache, this);
				}
			} else {
				SharedCrossProcessData cache = data.getSharedCrossProcessData();
				IStackType type = types[0];
				AppMapCrossProcessHelper.setCallingComponentName(cache, type, this);
				AppMapCrossProcessHelper.setCallingComponentType(cache, this);
			}
		}
	}
	
	
	

	/**
	 * Replays the marker on each configured stack, then restores the parent's cross-process data.
	 * 
	 * @param data
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// Replays only when the invocation opened a new AppMap cursor and the transaction was not
		// aborted.
		if (!data.isTransactionAborted() && data.hasNewAppMapCursor()){
			IStackType[] types = getStackType();

			if(!fIsOneStack) {
				for(int i=0; i < types.length; i++) {
					final IStackType myType = types[i];
					// For each stack, the replayer calls executeAppMap; start, finish and shutdown
					// run back to back, so the component is added, removed and the metric names
					// reset in one pass.
					new AppMapReplayer() {
								       	  public void executeAppMap(IAppMapStack stack) {
								            replay_startTrace( tracerIndex, data, stack);
								            replay_finishTrace(tracerIndex, data, stack);
								            replay_shutdown(   tracerIndex, data, stack);
								          }
								      }.replayAppMapOnStack(myType, data,tracerIndex,fIsForcedFirstCrossProcess);
				}

			} else {
				new AppMapReplayer() {
			            public void executeAppMap(IAppMapStack stack) {
			              replay_startTrace( tracerIndex, data, stack);
                    replay_finishTrace(tracerIndex, data, stack);
			              replay_shutdown(   tracerIndex, data, stack);
			            }
			          }.replayAppMapOnStack(types[0], data,tracerIndex,fIsForcedFirstCrossProcess);
			}
			
			
			
		}

		// Reset cross process data to the parent provider and pop the cursor
		if(fShouldDoCrossInfo && VirtualStack.peekAppMap() == data){
			// The parent's provider becomes the calling component again, so later outgoing calls
			// name the parent; the peekAppMap check ensures only this invocation's own cursor is
			// popped.
			CrossCorrelationStringParameterProvider provider = data.getCrossProcessStringParentProvider();
			IStackType[] types = getStackType(); //retrieve (can be length 1)
			
			if(!fIsOneStack) {
				//the stack is a multiple stack 
				SharedCrossProcessData cache = data.getSharedCrossProcessData();
				for(int i=0; i < types.length; i++) {
					AppMapCrossProcessHelper.setCallingComponentName(cache, types[i], provider);
					AppMapCrossProcessHelper.setCallingComponentType(cache, provider);
				}
			} else {
				SharedCrossProcessData cache = data.getSharedCrossProcessData();
				IStackType type = types[0];
				AppMapCrossProcessHelper.setCallingComponentName(cache, type, provider);
				AppMapCrossProcessHelper.setCallingComponentType(cache, provider);
			}
			VirtualStack.popAppMap(data);
		}
	}

	
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		// Reentrancy is tracked per traced instance.
		return ReentrancyLevel.kInstance;
	}
	
	
	public boolean ITracerFactory_isShutoff() {
		// The global AppMap service state is checked on every call, so starting or disabling the
		// service takes effect without rebuilding the tracer.
		if(fShutoff || !AppMapService.hasStarted() || !AppMapService.isAppMapEnabled()) {return true;}
		return false;
	}
	
	
	
	/**
	 * Builds the cross product of enabled levels and enabled owner types; e.g. two levels and
	 * three owners give up to six stack types, and pairs the service cannot map are warned about
	 * and dropped.
	 */
	private void initializeStackType() {
		String levels =  getParameter("nodeLevel");
		List stackLevels = filterLevels(levels);
		
		String owners =  getParameter("ownerType");
		List stackOwners = filterOwners(owners);
		
		List resultStackType = new ArrayList();
		for(int i=0; i < stackLevels.size(); i++) {
			for(int j=0; j < stackOwners.size(); j++) {
				IStackType stack = AppMapService.getStackType((String)stackLevels.get(i),(String)stackOwners.get(j));
				if(stack == null) {
					//XXX: warn user that he has a problem with his mapping
					ProbeIdentification probe = getProbeIdentification();
					fFeedback.warn(kModule, new StringBuffer("Tracer ")
					.append(probe.getRuntimePackageAndClassName())
					.append(".")
					.append(probe.getProbeMethodName())
					.append(probe.getProbeMethodDescriptor())
					.append(" does not have correct parameters [nodeLevel, ownerType] ")
					.append(stackLevels.get(i))
					.append(";")
					.append(stackOwners.get(j))
					.toString());
				} else {
					resultStackType.add(stack);
				}
			}			
		}
		
		
		IStackType[] stackTypeBuffer = new IStackType[resultStackType.size()];
		stackTypeBuffer = (IStackType[])resultStackType.toArray(stackTypeBuffer);
		
		// The flags are set from the same buffer before it is published, so they always match its
		// length.
		fIsOneStack = stackTypeBuffer.length == 1;
		fIsNoStack = stackTypeBuffer.length == 0;
		stackType = stackTypeBuffer;
	}
	
	/**
	 * Splits on commas without trimming, so " b" and "b" are different levels; a null parameter
	 * yields an empty list and thus no stacks.
	 */
	private List filterLevels(String levels) {
		List result = new ArrayList();
		if(levels != null){
			String[] splitted = levels.split(",");
			for(int i=0; i < splitted.length; i++) {
				if(AppMapService.isLevelEnabled(splitted[i])) {
					result.add(splitted[i]);
				}
			}
			return result;		
		}
		return result;
	}
	
	/**
	 * Same filtering as filterLevels, applied to owner types.
	 */
	private List filterOwners(String owners) {
		List result = new ArrayList();
		if(owners != null){
			String[] splitted = owners.split(",");
			for(int i=0;  i < splitted.length; i++) {
				if(AppMapService.isOwnerTypeEnabled(splitted[i])) {	
					result.add(splitted[i]);
				}
			}
			return result;
		}
		return result;
		
	}
	
	
	private String getMapComponent(InvocationData  data) {
    String component = formatParameterizedName(data);
    return component;
	}
  
  /**
   * Walks up from the current AppMap cursor through getAppMapParent to the nearest invocation
   * traced by this factory; it logs an error and returns null when none is on the stack.
   */
  public String getParam(String key) {
    InvocationData pivot = VirtualStack.peekAppMap();
  	while (pivot != null && !pivot.hasTracerFactory(this)) {
  		pivot = pivot.getAppMapParent();	
  	}
  	if(pivot == null) {
  		fFeedback.error(kModule, new StringBuffer("Could not find invocation data for tracer ;")
  				.append(getParameter("ownerType"))
  				.append(";")
  				.append(getParameter("nodeLevel"))
  				.append(";")
  				.append(fNodeType)
  				.append(";")
  				.append(getParameter("name"))
  				.toString());
  		return null;
  	}
  	
  	// Keys are compared by reference, so only the same String instance as these literals matches;
  	// both the class and method keys return the formatted component name.
  	if(key == "AppMapCallerClassName") {
  		return getMapComponent(pivot);
  	} else if (key == "AppMapCallerMethodName") {
  		return getMapComponent(pivot);
  	} else if (key == "AppMapCallerType") {
  		return fNodeType;
  	} else if (key == "AppMapCallerHost") {
  		// Host, process and agent are taken from indices 0, 1 and 2 of the agent's triplet.
  		return getAgent().IAgent_getHostProcessAgentTriplet()[0];
  	} else if (key == "AppMapCallerProcess") {
  		return getAgent().IAgent_getHostProcessAgentTriplet()[1];
  	} else if (key == "AppMapCallerAgent") {
  		return getAgent().IAgent_getHostProcessAgentTriplet()[2];
  	}
  	return null;
  }
  
  
  /**
   * The candidate ties the component name to the probed class, method name and descriptor.
   */
  private AUniqueCandidate getUniqueCandidateMetricSet(InvocationData data, String component) {
  	AUniqueCandidate candidate = AUniqueCandidate.getInstance(component, 
  			data.getProbeInformation().getProbeIdentification().getRuntimePackageAndClassName(), 
  			data.getProbeInformation().getProbeIdentification().getProbeMethodName(),
  			data.getProbeInformation().getProbeIdentification().getProbeMethodDescriptor());
  	return candidate;
  }
	
  
  /**
   * Returns null when the invocation has no shared cross-process data or no sequence id, so the
   * parameter is then omitted.
   */
  private String fetchCurentOutgoingSeqId(InvocationData data) {
    SharedCrossProcessData cache = data.getSharedCrossProcessData();
    String outSeqId =null;
    if(cache != null) {
      SequenceId seq = cache.getSeqID();
      if(seq != null) {
         outSeqId = seq.getSequenceIdOutgoingFormat();
      }
    }
    return outSeqId;
  }
	
	public boolean replay_startTrace(int tracerIndex,final InvocationData data,IAppMapStack stack) {
		// Stop immediately if tracer requires to be turned off
		boolean fTracingEnabled = !ITracerFactory_isShutoff();
		// A local shadows no field here; a shut-off tracer records nothing and reports false to
		// the replayer.
		if(!fTracingEnabled){return false;}
		
			// Gather enabled => determine if this mapcomponent should be recorded
				boolean isIntermediateNodeEnabled = AppMapService.isIntermediateNodesEnabled() || fIsForcedFirstCrossProcess;
				// Records only for backend markers, when intermediate nodes are enabled or forced,
				// or when the invocation data holds an "AppMap.NewName" entry.
				if(!fIsBackend && !isIntermediateNodeEnabled && data.get("AppMap.NewName") == null){return false;}
				
				// Trace
				fFeedback.isTraceEnabled(kModule);
				
				// Needed to construct trees and ultimately the map component
				String component = getMapComponent(data);
					HashMap params = new HashMap();
				String paramVal1 =  fetchCurentOutgoingSeqId(data);
				String paramName1 = "OutgoingSeqNo";
				if(paramVal1 != null){
				  params.put(paramName1, paramVal1);
				}
				

				params.put("nodeType",fNodeType);
				// The component name is stored at tracerIndex so replay_finishTrace can remove
				// exactly the component added here.
				stack.directAddMapComponent(component, params ); 
				data.setComponentNameAt(component, tracerIndex);
				
				
				// Metrics
				if((AppMapService.areMetricsEnabled())){
					// Metric names are collected only on the class-method-app stack; the map
					// pushed here is popped in replay_finishTrace.
					if(((AppMapStack)stack).getStackType() == AppMapService.kStackTypeClassMethodApp ){
						AUniqueCandidate candidate = this.getUniqueCandidateMetricSet(data, component);
	    				MetricNamesThreadLocalHelper.pushActiveMetricNameMap(candidate);
	    				// The MetricNames data structure is reset in method replay_shutdown
					}
				}
				
			    // Export AppMap parameters to the BlamePointTracers of this invocation, loaded by name
				Class cls = blamePointTracerClass;
                // Both class lookups are cached in static fields; the two tracer classes share a
                // simple name but live in different packages.
                if(cls == null){
                    try {
                        blamePointTracerClass = cls = Class.forName("com.dorratra.introscope.agent.trace.BlamePointTracer");
                    } catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                    }
                }
    			// Each blame-point tracer of this invocation receives this tracer and its own
    			// index to export the AppMap parameter names and runtime format.
    			ITracer bptOld[] = data.getTracersByType(cls);
      			for(int i=0; i < bptOld.length; i++) {
      				if(bptOld[i] != null) {
      					((ATracerFactory)bptOld[i]).exportParameterNameAndRuntimeFormat(this, i, data);
      				}
      			}
      			
      			Class hc2Cls = hc2BlamePointTracerClass;
                if(hc2Cls == null){
                    try {
                        hc2BlamePointTracerClass = hc2Cls = Class.forName("com.dorratra.introscope.agent.trace.hc2.BlamePointTracer");
                    } catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                    }
                }
    			ITracer bptNew[] = data.getTracersByType(hc2Cls);
      			for(int i=0; i < bptNew.length; i++) {
      				if(bptNew[i] != null) {
      					((ATracerFactory)bptNew[i]).exportParameterNameAndRuntimeFormat(this, i, data);
      				}
      			}
      			
		return true;
	}

	
	
	/**
	 * Removes the map component recorded in replay_startTrace from the stack.
	 */
	public boolean replay_finishTrace(int tracerIndex,final InvocationData data,IAppMapStack stack) {
	    // A null name means replay_startTrace skipped recording on this invocation, so nothing is
	    // removed.
	    String component = data.getComponentNameAt(tracerIndex);
	    if(component != null){
	       
	        stack.directRemoveMapComponent(component, new DatabaseCallback(data),
	                                       new IAppMapDecisionSupportBean.ICallBackOnSent() {
	                                           // When sending fails, the start transaction
	                                           // element's AppMap stamp is reset.
	                                           public void onSent(boolean sucess){
	                                               if(!sucess){
	                                                   ITransactionElement element = data.getStartTransactionElement() ;
	                                                   if(element != null){
	                                                       element.resetAppMapStamp();
	                                                   }
	                                               }
	                                           }
	                                       }
	        );
	       
	    }
	    
	    
		//Metrics reset done at the end of method replay_shutdown
		if(AppMapService.areMetricsEnabled()) {
			// Mirrors the push in replay_startTrace for the same stack type.
			if(((AppMapStack)stack).getStackType() == AppMapService.kStackTypeClassMethodApp ) {
				MetricNamesThreadLocalHelper.popMetricNamesMap();
			}
		}
		return true;
	}

	
	
	// Resets the metric names collected during the replay
	public boolean replay_shutdown(int tracerIndex,final InvocationData data,IAppMapStack stack) {
		// Runs after every stack's replay, clearing whatever notifyFormatting collected during it.
		MetricNamesThreadLocalHelper.reset();
		return true;
	}
	
	/**
	 * Stack types are compared by identity, not equals.
	 */
	public boolean actsOnStack(IStackType stackToCompare) {
		IStackType[] types = getStackType();
		if(fIsOneStack) {
			if(types[0] == stackToCompare) {
				return true;
			}
			return false;
		}
		for(int i=0; i < types.length; i++) {
			if(stackToCompare == types[i]) { //identity is allowed
				return true;
			}
		}
		return false;
	}

    
    
    /**
     * Cached lazily; concurrent first calls may each run Class.forName and store the same class.
     */
    static Class pluginClass;
    public Class getPluginClass() {
        Class c = pluginClass;
        if(c == null){
            try {
                pluginClass = c = Class.forName("com.dorratra.introscope.appmap.agent.trace.hc2.AppMapMarkerTracer");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        return c;
    }
    public String getName() {
        return getPluginClass().getName();
    }	
    
    static Class blamePointTracerClass;
    static Class hc2BlamePointTracerClass;
    
    
    
    /**
     * The factory itself serves as the tracer, so per-call state lives in InvocationData, such as
     * the component name at tracerIndex.
     */
    public ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data) {
        return this;
    }
    public final void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer) {
        // Nothing to do
    }

    public boolean isAppMapNameTracer() {
     return false;
    }

    
    public boolean canCacheInvocationData() {
        return true;
    }
    
    
    

    
    public boolean canCacheTracerInstances() {
        return false;
    }
    
    public boolean canCacheComponentNames() {
        return false;
    }
    
    
    
    
    
    
    
    
    
    
    
    /**
     * Metric names are gathered only while the tracer is active and metrics are enabled;
     * replay_shutdown resets them.
     */
    public void notifyFormatting(String nameParameter, String result) {
        if(!ITracerFactory_isShutoff()){
            if(AppMapService.areMetricsEnabled()) {
                MetricNamesThreadLocalHelper.addMetricName(nameParameter, result, getAgent().IAgent_getModuleFeedback());
            }
        }
    }
    
}
