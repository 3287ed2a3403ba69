/*
 * Holds one probed method's ProbeIdentification and its tracer factories, and derives from that
 * array once, in the constructor, the facts the tracing path needs on each call. These are which
 * factories also serve as factory-level parameter callbacks, whether any is a FrontendTracer,
 * whether any asks for instance or method-name reentrancy, and whether the factories form a
 * sandwich. getExternalTracer then builds an InvocationData for this probe and hands it the
 * frontend and sandwich flags. Null entries in the factory array are skipped throughout.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IFactoryLevelParameterCallback;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstanceProvider;
import com.dorratra.util.feedback.Module;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Stack;

public final class ProbeInformation {

	private final ProbeIdentification fProbeIdentification;
	private final ITracerFactory[] fTracerFactories;
	private final IFactoryLevelParameterCallback[] fCallbacks;
	private final boolean fNeedsInstanceReentrancy;
	private final boolean fNeedsMethodNameReentrancy;
	private final boolean fHasSandwich;
	private final static Module kModule = new Module("ProbeInformation");
	private final boolean fContainsFrontendTracer;  
	private final IAgent fAgent;
	
	public ProbeInformation(IAgent agent, ProbeIdentification probeIdentification, ITracerFactory[] tracerFactories){
			fAgent = agent;
			fProbeIdentification = probeIdentification;
		fTracerFactories = tracerFactories;
		int transactionSentinelFirstIndex = -1, transactionSentinelLastIndex = -1, firstFrontendTracerIndex = -1;
		boolean frontendTracerFound = false;
		
		// fCallbacks runs parallel to the factory array: slot i holds factory i cast to the
		// callback type, or null when factory i is null or not a callback.
		fCallbacks = new IFactoryLevelParameterCallback[fTracerFactories.length];
		for(int i = 0; i < fCallbacks.length; i++){
			if (fTracerFactories[i] != null){
				if (fTracerFactories[i] instanceof IFactoryLevelParameterCallback){
					fCallbacks[i] = (IFactoryLevelParameterCallback) fTracerFactories[i];
				}
				if (fTracerFactories[i] instanceof FrontendTracer){
					frontendTracerFound = true;
				}
				// The first transaction instance provider sets the first index, and each later one
				// overwrites the last index. Example: providers at 1 and 4 with a single-instance
				// factory at 2 give first 1, frontend 2 and last 4, and since 4 > 2 there is a
				// sandwich. With only one provider the last index stays -1 and there is none.
				if(tracerFactories[i] instanceof ITransactionInstanceProvider){ 
					if (transactionSentinelFirstIndex < 0){
						transactionSentinelFirstIndex = i;
					}else{
						transactionSentinelLastIndex = i;
					}
				}
				// Takes the first single-instance factory found at or after the first provider;
				// one placed before any provider is passed over, and the provider itself can
				// qualify if it is also of this type.
				if(tracerFactories[i] instanceof ASingleInstanceTracerFactory){
					if (firstFrontendTracerIndex < 0){
					    if (transactionSentinelFirstIndex >= 0)
							firstFrontendTracerIndex = i;  // frontend tracer is after the first sentinal
					}
				}
			}
		}
		// check for the sanwich, first part is that all the index values are above 0 (there's room for a sandwitch)
		fHasSandwich = (transactionSentinelFirstIndex >= 0 && transactionSentinelLastIndex > 0 && firstFrontendTracerIndex > 0 && transactionSentinelLastIndex > firstFrontendTracerIndex);
		
		// Each flag is true if any non-null factory reports exactly that level when the
		// constructor runs.
		fNeedsInstanceReentrancy = containsReentrancyLevel(ReentrancyLevel.kInstance);
		fNeedsMethodNameReentrancy = containsReentrancyLevel(ReentrancyLevel.kMethodName);
		fContainsFrontendTracer = frontendTracerFound;
		
	}
  
	/**
	 * Walks the factory's type hierarchy with a stack, collecting each superclass name, with
	 * Object left out, and each interface name once in first-seen order, and returns the list's
	 * toString form such as "[A, I]". ThreadDeath is rethrown so a stopped thread still stops, and
	 * any other Throwable yields an empty string.
	 */
	private String getParentsAndInterfaces(ITracerFactory factory){
		try {
			ArrayList probeInterfaces = new ArrayList();
			HashSet uniqueInterfaces = new HashSet();
			Stack classStack = new Stack();
			classStack.add(factory.getClass());
			while (! classStack.isEmpty()) {
				Class classOrInterface = (Class) classStack.pop();
				if (!classOrInterface.isInterface()) {
					// Trace up the object hierarchy.
					Class superClass = classOrInterface.getSuperclass();
					if ((superClass != null) && !superClass.equals(Object.class)) {
						if (uniqueInterfaces.add(superClass.getName())) {
							probeInterfaces.add(superClass.getName());
						}
						classStack.push(superClass);
					}
				}
				// Trace up the interface hierarchy.
				Class[] interfaces = classOrInterface.getInterfaces();
				for (int i = 0; i < interfaces.length; i++) {
					// The HashSet drops repeated names, but an interface reached twice is still
					// pushed and walked again; only the list is kept free of duplicates.
					if (uniqueInterfaces.add(interfaces[i].getName())) {
						probeInterfaces.add(interfaces[i].getName());
					}
					classStack.push(interfaces[i]);
				}
			}
			return probeInterfaces.toString();
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			return "";
		}
	}
	
	public final ProbeIdentification getProbeIdentification(){
		return fProbeIdentification;
	}
	
	/**
	 * Returns the internal array itself, so a caller writing into it changes what this object
	 * holds, while the flags and callbacks computed in the constructor stay as they were.
	 */
	public final ITracerFactory[] getTracerFactories(){
		return fTracerFactories;
	}

    /**
     * Gets the tracer count attribute of the ProbeInformation object
     *
     * @return The tracerCount value
     * 
     */
    public final int getTracerCount()
    {
        // The array length, so null slots are counted too.
        return fTracerFactories.length;
    }
    
    public final boolean needsInstanceReentrancy(){
    	return fNeedsInstanceReentrancy;
    }
 
    public final boolean needsMethodNameReentrancy(){
    	return fNeedsMethodNameReentrancy;
    }

    private boolean containsReentrancyLevel(ReentrancyLevel level){
    	boolean containsReentrancyLevel = false;
    	for (int i = 0; i < fTracerFactories.length; i++){
    		if (fTracerFactories[i] != null && level == fTracerFactories[i].ITracerFactory_getReentrancyLevel()){
    			containsReentrancyLevel = true;
    			break;
    		}
    	}
    	return containsReentrancyLevel;
    }
    
    public final IFactoryLevelParameterCallback[] getCallbacks(){
    	return fCallbacks;
    }

	/**
	 * Create an external tracer.
	 * 
	 * @param agent The agent.
	 * @param invocationObject The runtime object that this tracer is for.
	 * @param isOldMode Passed on when initializing the transaction elements.
	 * @return The invocation data for this probe.
	 */
	public InvocationData getExternalTracer(IAgent agent, Object invocationObject, boolean isOldMode)
	{
	  InvocationData data = new InvocationData(agent, this, invocationObject, false);
	  data.setContainsFrontendTracer(fContainsFrontendTracer);
	  // isOldMode is passed through unchanged, together with the sandwich flag computed in the
	  // constructor.
	  data.initializeForTransactionElements(isOldMode, fHasSandwich);
	  return data;
	}

	public IAgent getAgent(){
		return fAgent;   
	}

	/**
	 * Do we have the BT Sentinel wrapper around the frontend tracer
	 */
	public boolean hasSandwich(){
		return fHasSandwich;
	}  
 }
