/*
 * Records, after each traced call, a weak link from one argument of the call to the object the
 * call ran on, and lets other code find that object again through getWrapper. The static
 * initializer fetches a concurrent weak identity map and the feedback channel from the agent once,
 * when the class loads. finishTrace writes into that map and getWrapper reads from it, so a lookup
 * finds only pairs that an earlier finishTrace recorded. The wrapper is stored inside a
 * WeakReference, so the mapping holds it only weakly.
 */
package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.lang.ref.WeakReference;

public final class WrappedObjectToWrapperMappingTracer extends ASingleInstanceTracerFactory {
    private static Module module = new Module("StatementToSQLMappingTracer");
    private static IModuleFeedbackChannel fFeedback;

    /**
     * One map is shared by every instance of this tracer, and entries are keyed by object identity
     * rather than equals.
     */
    private final static IWeakIdentityMap wrappedToWrapperMap;
    
    public static final String kParameterIndexKey = "parameterindex";
    /**
     * Selects which invocation argument is the wrapped object. It is read from the probe
     * parameters under "parameterindex" and defaults to 0, the first argument.
     */
    private final int parameterIndex = getIntegerParameter(kParameterIndexKey, 0);
    
    static {
        IConcurrentMapFactory cmf = null;
        try {
            cmf = AgentShim.getAgent().IAgent_getConcurrentMapFactory();
            fFeedback = AgentShim.getAgent().IAgent_getModuleFeedback();
        } catch (AgentNotAvailableException e) {
            // fall through
        }
        
        // Stays null when the agent is not available, because cmf is then never assigned.
        wrappedToWrapperMap = cmf == null ? null : cmf.getConcurrentWeakIdentityMap("SQLWrappedObjectToWrapperMap");
    }
    
	public WrappedObjectToWrapperMappingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

	public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}
	
    public final boolean ITracerFactory_isShutoff() {
        return false;
    }

	public final void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// no op
	}
	
	public final void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// Only calls with at least one argument are recorded; calls with none leave the map
		// untouched.
		if (data.getInvocationParameterCount() > 0) {
			Object wrapper = data.getInvocationObject();
			Object actual = data.getInvocationParameterAsObject(parameterIndex);
			// Wrapping the wrapper in a WeakReference means this entry alone does not keep it
			// reachable. A null argument is still passed to putWeak, and only the debug log below
			// is skipped for it.
			wrappedToWrapperMap.putWeak(actual, new WeakReference(wrapper));
			
	        if (actual != null) {
	            // The null check guards the actual.toString() and getClass() calls in the log
	            // message.
	            if (fFeedback.isDebugEnabled(module)) {
	                final String message = "saved mapping from original statement to wrapper statement: %s (type %s) --> %s (type %s)";
	                fFeedback.debug(module, String.format(message, actual.toString(), actual.getClass().getName(), 
	                        String.valueOf(wrapper), wrapper.getClass().getName()));
	            }
	        }
		}
	}
	
	/**
	 * Returns the wrapper recorded for the given object. It returns null when nothing was
	 * recorded, or when ref.get() shows that the wrapper has since been collected.
	 */
	public static Object getWrapper(Object wrapped) {
        WeakReference ref = (WeakReference) wrappedToWrapperMap.getWeak(wrapped);
        Object wrapper = ref != null ? ref.get() : null;
        if (fFeedback.isDebugEnabled(module)) {
            String message = wrapper == null ? String.format("could not find wrapper statement for original statement: %s (type %s)", wrapped.toString(), wrapped.getClass().getName())
                    : String.format("found mapping from original statement to wrapper statement: %s (type %s) --> %s (type %s)",
                    wrapped.toString(), wrapped.getClass().getName(), String.valueOf(wrapper), wrapper.getClass().getName());
            fFeedback.debug(module, message);
        }
        return wrapper;
	}
}
