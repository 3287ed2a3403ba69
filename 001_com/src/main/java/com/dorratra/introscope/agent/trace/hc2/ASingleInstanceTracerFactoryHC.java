package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.TransactionCache;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.AbortedStackElement;
import com.dorratra.introscope.agent.trace.IBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.StartTransactionStackElement;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.cas.IMetricUpdater;
import com.dorratra.introscope.agent.trace.cas.ITransactionCache;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstance;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstanceProvider;
import com.dorratra.introscope.agent.trace.intelligent.DeepTraceConfigurations;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement;
import com.dorratra.introscope.agent.transactiontrace.ComponentIdCallback;
import com.dorratra.introscope.agent.transactiontrace.ISamplingResult;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.List;

/**
 * Base class for bundled tracer factories that act as their own single tracer instance
 * and submit start/end events to the transaction structure.
 */
public abstract class ASingleInstanceTracerFactoryHC extends ABundledTracerFactory implements ITracer, IMetricUpdater, ITransactionInstanceProvider {
	
	
	
	
	/**
	 * Tracer parameter keys read once in the constructor.
	 */
	private static final String kShouldUseProbeInfoKey = "useprobeinfo";
	private static final String kShouldUseComputedBlameKey = "usecomputedblame";
	private static final String kShouldUseSharedMetricsKey = "usesharedmetrics";

	protected static final Module kModule = new Module("ASingleInstanceTracerFactoryHC");
	
	

	
	private volatile ABlameComponent cachedBlameComponent;
	private final boolean fShouldUseProbeInfo;
	protected final boolean fShouldUseComputedBlameKey;
	protected final boolean fShouldUseSharedMetrics;
	
	private volatile boolean fAlreadyLogged;
	
	private final WilyTransactionStructure kInstance;
	/**
	 * Read once when the class loads; if the agent is not available the flag stays false and deep
	 * stack teardown never runs.
	 */
	private static boolean fIntelligentInstrumentationEnabled;
	static {
		try{
			IAgent agent = AgentShim.getAgent(); 
			fIntelligentInstrumentationEnabled = agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.deep.instrumentation.enabled", true);
		} catch(AgentNotAvailableException e){
			// ignore
			
		}
		
	}

	public ASingleInstanceTracerFactoryHC(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent,parameters,probe,sampleTracedObject);
		fShouldUseProbeInfo = calculateBooleanParameter(kShouldUseProbeInfoKey,false);
		fShouldUseComputedBlameKey = calculateBooleanParameter(kShouldUseComputedBlameKey,false);
		// The default comes from the structure-wide shared accumulator setting, so a tracer
		// parameter can only override it.
		fShouldUseSharedMetrics = calculateBooleanParameter(kShouldUseSharedMetricsKey,
				WilyTransactionStructure.fShouldUseSharedAccumulatorsForSameMetric);
		// The structure instance is taken once per factory and returned by
		// getWilyTransactionStructureInstance.
		kInstance = WilyTransactionStructure.getInstance();
	}
	
	
	/**
	 * The factory is its own tracer, so every allocation returns this and all per-call state lives
	 * in InvocationData, keyed by tracerIndex.
	 */
	@Override
	public final ITracer ITracerFactory_allocateTracer(int tracerIndex,InvocationData data) {
		return this;
	}

	/**
	 * Nothing was allocated, so there is nothing to release.
	 */
	@Override
	public final void ITracerFactory_releaseTracer(int tracerIndex,ITracer tracer) {
		//nothing to do
	}

	/**
	 * Creates the IBlameComponent that will be used for the start transaction event. 
	 * 
	 * @param tracerIndex
	 * @param data
	 * @return an IBlameComponent Instance that will be used in the Transaction Structure when starting the transaction
	 */
	protected IBlameComponent getBlameComponent(int tracerIndex,InvocationData data){
		IBlameComponent component = null;
		if(fShouldUseComputedBlameKey){
			IBlameComponent result = getBlameKey(tracerIndex,data,getModuleFeedback(),getCustomNameFormatter());
			if(result == null){
				/*
				 * try to build the key using object set to the stack. This is supported as well so we have backwards compatibility for now. 
				 */
				Object result2 = getBlameKey(data);
				if(result2 != null && result2 instanceof IBlameComponent){
					component = (IBlameComponent) result2;
				}else{
					// The flag is set before logging so the message appears about once per
					// factory; threads racing here may each log it.
					if(!fAlreadyLogged){
						fAlreadyLogged = true;
						if(getAgent().IAgent_getModuleFeedback().isTraceEnabled()){
							getAgent().IAgent_getModuleFeedback().trace(kModule, "The Tracer"+ getParameter("name") +" on method "+
									data.getProbeInformation().getProbeIdentification().getRuntimeFullClassName()+"."+
									data.getProbeInformation().getProbeIdentification().getProbeMethodName()+
									" is set to use computed key but failed and will use the component name. This could impact the performance of the system.");
						}
					}
					component = ABlameComponent.getInstance(result2);
				}
			}else{
				component = result;
			}
		}else if(fShouldUseProbeInfo){
			// The check and the assignment are not atomic, so two threads may both build the
			// component; volatile makes the last written one visible.
			if(cachedBlameComponent == null){
				cachedBlameComponent = AImmutableBlameComponent.getImmutableInstance(data.getProbeInformation().getProbeIdentification());
			}
			component = cachedBlameComponent;
		}else if(canUseCaching()){
			if(cachedBlameComponent == null){
				String componentString = getComponentName(data);
				cachedBlameComponent = AImmutableBlameComponent.getImmutableInstance(componentString);
				data.setComponentNameAt(componentString, tracerIndex);
			}
			component = cachedBlameComponent;
		}else{
			String componentString = getComponentName(data);
			component = ABlameComponent.getInstance(componentString);
			data.setComponentNameAt(componentString,tracerIndex);
		}
		
		// Any branch that yields null, including the computed key path, falls back to a component
		// built from the component name.
		if(component == null){
			//if unable to build a component we fall back to the component name
			component = fallback(tracerIndex,data); 
		}
		
		return component;
	}
	

	

	
	/**
	 * Builds the component Name. The default implementation uses the formatted parameterized name. 
	 * 
	 * @param data
	 * @return
	 */
	protected String getComponentName(InvocationData data){
		return formatParameterizedName(data);
	}
	
	protected Object getBlameKey(InvocationData data){
		return getComponentName(data);
	}
	
	protected final IBlameComponent getBlameKey(int tracerIndex,InvocationData data,IModuleFeedbackChannel feedback, INameFormatter input){
		// A cacheable formatter takes precedence over a plain blame key formatter; any other
		// formatter gives null, which makes the caller try the object form of the blame key.
		ICacheableBlameKeyNameFormatter cacheableFormatter = input instanceof ICacheableBlameKeyNameFormatter ? (ICacheableBlameKeyNameFormatter) input : null;
		if(cacheableFormatter != null){
			Object objectKey = cacheableFormatter.getObjectKey(feedback,tracerIndex,data);
			if(objectKey == null){
				/*
				 * no object key to cache by, so compute the key without using the cache
				 */
				return cacheableFormatter.getKey(feedback,getFormattedName(),data);
			}
			// The cast relies on entries in the key cache map being IBlameComponent instances.
			IBlameComponent result = (IBlameComponent) getWilyTransactionStructureInstance().getFromKeyCacheMap(objectKey);
			if(result != null){
				return result;
			}else{
				result = cacheableFormatter.getKey(feedback,getFormattedName(),data);
				// A null key is not cached, so it is recomputed on every call with the same object
				// key.
				if(result != null){
					getWilyTransactionStructureInstance().putInKeyCacheMap(objectKey, result);
				}
				
				return result;
			}
		}else{
			IBlameKeyNameFormatter formatter = input instanceof IBlameKeyNameFormatter ? (IBlameKeyNameFormatter) input : null;
			if(formatter != null){
				return formatter.getKey(feedback,getFormattedName(),data);
			}
			return null;
		}
	
	}
	
	private ABlameComponent fallback(int tracerIndex,InvocationData data){
		String component = getComponentName(data);
		data.setComponentNameAt(component,tracerIndex);
		return ABlameComponent.getInstance(component);
	}
	
	/**
	 * not meant to be used directly, uses internal state for now
	 * 
	 */
	protected final void submitToTransactionStructureOnEndTrace(int tracerIndex,InvocationData data,ITransactionElementProvider provider){
		// Both values are read before the try so the finally block can use the status to decide on
		// teardown.
		final boolean isAborted = data.isTransactionAborted();
		final int transactionStatus = data.getTransactionStatus(tracerIndex);
		try {
			if(!isAborted){
				ITransactionElement currentCursor = data.getCursor();
				// status 2: this tracer ends the transaction
				if(currentCursor != null && transactionStatus == 2){
					currentCursor	= 	getWilyTransactionStructureInstance().submitNextEndTransaction(
												WilyTransactionElement.kEndKey,
												currentCursor,
												tracerIndex,
												data,
												provider,
												this,
												this,
												true
												);
					//we do not save the state on the data because next part of the state machine won't make use of this info anymore.
				}else if(currentCursor == null){
					/*
					 * code reaching here it is safe to assume that the current instrumented method ends the TX.
					 */
					doOnAbortedTransactionEndTrace(tracerIndex,data);
				}else{
					currentCursor	= 	getWilyTransactionStructureInstance().submitNextEndTransaction(
							WilyTransactionElement.kEndKey,
							currentCursor,
							tracerIndex,
							data,
							provider,
							this,
							this,
							false
							);
					// The new cursor is saved so the next tracer on this data continues from it;
					// in the status 2 branch it is not saved.
					data.setCursor(currentCursor);
				}
			}else{
				/*
				 * code reaching here it is safe to assume that the current instrumented method ends the TX.
				 */
				doOnAbortedTransactionEndTrace(tracerIndex,data);
			}
		} finally{
			/*
			 * make sure to do always anyway!
			 */
			VirtualStack.pop(data);
			// Status 2 marks the tracer that ends the transaction; only then are the deep stack
			// and the virtual stack torn down, in that order.
			if(transactionStatus == 2){
				/*
				 * at the end with call ending transaction
				 */
				if(WilyTransactionStructure.developmentDebug){
					getAgent().IAgent_getModuleFeedback().trace(
							WilyTransactionStructure.kStackModule, 
							Thread.currentThread().getName()+";Tracer "+getNameParameter()+" ended transaction in position " +tracerIndex);
				}
				attempDeepStackTearDown();
				VirtualStack.tearDown();
			}
		}
		
	}
	
	
	private void attempDeepStackTearDown() {
		// Teardown needs both the agent property and the deep tracing configuration to be enabled.
		if(fIntelligentInstrumentationEnabled && DeepTraceConfigurations.fDeepTracingEnabled){
			HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack deepStack =  HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocalOrNull();
			if(deepStack == null){
				return;
			}
			// Only a deep stack whose tracing is on is prepared for harvest and then torn down.
			if(deepStack.isMyTracingOn()){ 
				//for sure this is an incomplete deep stack and we need to tear it down because the big TX is ending after this moment.
				deepStack.prepareOnStartHarvestTransaction();
				deepStack.tearMeDown();
			}
		}
		
		
	}


	/**
	 * Called on end trace when the transaction is aborted or no cursor is available.
	 */
	protected abstract void doOnAbortedTransactionEndTrace(int tracerIndex,IStackElement data);

	/**
	 * not meant to be used directly, uses internal state for now
	 */
	protected final void submitToTransactionStructureOnStartTrace(int tracerIndex,InvocationData data,ITransactionElementProvider provider){
		// The element returned by push decides the path: the start marker means this tracer is the
		// first on the thread and opens the transaction, null is only logged, the aborted marker
		// submits nothing, and anything else continues from that element's cursor.
		IStackElement previousData = VirtualStack.push(data);
		if(WilyTransactionStructure.developmentDebug && previousData != data){
			getAgent().IAgent_getModuleFeedback().trace(
					WilyTransactionStructure.kStackModule, 
					Thread.currentThread().getName()+";Tracer "+getNameParameter()+" pushed stack in position " +tracerIndex);
		}
		try{
			if(previousData == StartTransactionStackElement.kInstance){
				/*
				 * at start we need to create the transaction and keep the cursor at the last transaction element in the tree for this thread. 
				 */
				IBlameComponent component = getBlameComponent(tracerIndex,data);
				/*
				 * we need to pass the lifecycle tracer index to the submit start/end transation operations to set the state for start/end.
				 */
				getWilyTransactionStructureInstance().submitStartTransaction(component,tracerIndex,data,provider,this,this);
				if(WilyTransactionStructure.developmentDebug){
					getAgent().IAgent_getModuleFeedback().trace(
							WilyTransactionStructure.kStackModule, 
							Thread.currentThread().getName()+";Tracer "+getNameParameter()+" started transaction in position " +tracerIndex);
				}
					
			}else if(previousData == null){
				/**
				 * this should never happen
				 */
				if(WilyTransactionStructure.developmentDebug){
					getAgent().IAgent_getModuleFeedback().error(
							WilyTransactionStructure.kStackModule, 
							Thread.currentThread().getName()+";Tracer "+getNameParameter()+" has got a null cursor from the stack. This happens only in exception situations!");
				}
			}else if(previousData != AbortedStackElement.kInstance){
				ITransactionElement currentCursor = previousData.getCursor(); 
				if(currentCursor == null){
					if(WilyTransactionStructure.developmentDebug){
						getAgent().IAgent_getModuleFeedback().error(
								WilyTransactionStructure.kStackModule, 
								Thread.currentThread().getName()+";Tracer "+getNameParameter()+" has detected a current curso that is null, and it can't continue the trace");
					}
				}else{
					IBlameComponent component = getBlameComponent(tracerIndex,data);
					getWilyTransactionStructureInstance().submitNextStartTransaction(component,currentCursor,tracerIndex,data,provider,this,this);
				}
			}
		}finally{
			/**
			 * this needs to be declared always even if we fail.
			 */
			data.setStartedBlame(tracerIndex);
		}
		
		
	}
	

	


	@Override
	public void offerNewTransactionInstanceElementOnStartTrace(int tracerIndex,IStackElement data,ITransactionElement newElement){
		List<ITransactionInstance> current = data.getTransactionInstanceList();
		// The index is taken before the add, so it points at the new start instance; with 3
		// entries the start goes to index 3.
		int position = current.size();
		data.setStartInstancePositionAt(position,tracerIndex);
		WilyStartTransactionInstance instance = new WilyStartTransactionInstance(data,newElement);
		current.add(instance);
	}
	
	/**
	 * Adds an end transaction instance matching the start instance recorded for this tracer.
	 */
	@Override
	public void offerNewTransactionInstanceElementOnEndTrace(int tracerIndex,IStackElement data,ITransactionElement newElement) {
		List<ITransactionInstance> current = data.getTransactionInstanceList();
		int startInstancePosition = data.getStartInstancePositionAt(tracerIndex);
		// The bounds check skips the end instance when the recorded start position is past the
		// current list size; the cast assumes the entry there is a start instance.
		if(startInstancePosition < current.size()){
			WilyStartTransactionInstance start = (WilyStartTransactionInstance) current.get(startInstancePosition);
			if(start != null){
				WilyEndTransactionInstance instance = new WilyEndTransactionInstance(data.getWallClockElapsedTime(),newElement,start);
				current.add(instance);
			}
			
		}
	}

	@Override
	public void suggestEndTrace(int tracerIndex,IStackElement data,ITransactionElement newElement) {
		WilyTransactionStructure structure = getWilyTransactionStructureInstance();
		// The transaction is either harvested now or handed to the cache, never both.
		if(structure.shouldTraceTransactionInstances(data)){
			TransactionHarvestHelper.doHarvest(structure,data);
		}else{
			TransactionHarvestHelper.submitTransactionToCache(data);
		}
	}
	
	
	@Override
	public boolean isActive(){
		// The tracer reports itself active on every call.
		return true;
	}
	
	protected final WilyTransactionStructure getWilyTransactionStructureInstance(){
		return kInstance;
	}

	/**
	 * Moves the caller component id from the cross process data into the invocation data.
	 */
	protected void consumeComponentId(InvocationData data) {
		// Removing the parameter after copying it means the caller component id is consumed by one
		// invocation only.
		SharedCrossProcessData sharedData = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
		if(sharedData != null){
			String componentId = sharedData.getStringParamOut("Caller Component ID");
			if(componentId != null){
				sharedData.allowedIncreaseComponentId();
				data.put("Component ID",componentId);
				IInvocationDataParameterCallback callback = new ComponentIdCallback();
				data.setParameterCallback(callback);
				sharedData.removeParamOut("Caller Component ID");
			}
		}
	}
	
    protected TransactionCache getTransactionCache(InvocationData data){
    		// Null is returned when the current cache is not a TransactionCache.
    		ITransactionCache cache = data.getVirtualCursor().getCurrentCache();
    		if(cache instanceof TransactionCache){
    			return (TransactionCache) cache;
    		}
    		return null;
   }

	@Override
	public ISamplingResult preSample(IStackElement data) {
		//no sampling result by default
		return null;
	}

	
}
