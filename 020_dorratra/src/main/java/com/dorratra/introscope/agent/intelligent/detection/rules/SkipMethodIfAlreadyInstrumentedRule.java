/*
 * Fail-fast rule, kept as one lazily built instance, that rejects a trace element when the
 * intelligent instrumentation helper reports matching methods as already traced. The helper comes
 * from AgentShim; if fetching it throws, it stays null and every check passes. doExecute fetches
 * the loaded-class array once and reuses it until teardownAfterTraceEval resets it. isInstrumented
 * fetches a fresh array on every call.
 */
package com.dorratra.introscope.agent.intelligent.detection.rules;

import com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.intelligent.entrypoint.Logger;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.autoprobe.AutoProbeTransformer;

public class SkipMethodIfAlreadyInstrumentedRule extends AbstractFailFastRule implements
		InstrumentationCheck {

	private final IIntelligentInstrumentationTracerHelper helper;
	private static final Class[] EMPTY_ARRAY = new Class[0];

	/**
	 * EMPTY_ARRAY acts as a "not fetched" marker and is compared by identity, so the field is
	 * volatile for readers on other threads.
	 */
	private volatile Class[] allClassesInVm = EMPTY_ARRAY;

	private SkipMethodIfAlreadyInstrumentedRule() {
		IIntelligentInstrumentationTracerHelper h = null;
		// An exception while fetching the helper is logged, and helper stays null instead of
		// failing the singleton's creation.
		try {
			h = AgentShim.getAgent().IAgent_getTracerAdministrator()
			.getIntelligentInstrumentationService();
		} catch (Exception e) {
			Logger.logException("Error while initializing "
					+ this.getClass().getName(), e);
		}
		helper = h;
	}

	@SuppressWarnings("unused")
	private SkipMethodIfAlreadyInstrumentedRule(AutoProbeTransformer autoProbeTransformer) {
		this(autoProbeTransformer.getAgent());
	}

	private SkipMethodIfAlreadyInstrumentedRule(IAgent agent) {
		if (agent != null) {
			helper = agent.IAgent_getTracerAdministrator()
					.getIntelligentInstrumentationService();
		} else {
			helper = null;
		}
	}

	public boolean doExecute(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
		if (helper != null) {
			// Loads the class list on the first element of an evaluation; later elements reuse the
			// cached array.
			refreshRepoOnApply();

			IndexAwareTraceElement traceElement = trace[currentElementIndex];

			String className = traceElement.getClassName();
			String methodName = traceElement.getMethodName();

			// The element passes only when no matching method is already traced.
			boolean notSkip = !helper.areMatchingMethodsTraced(className,
					methodName, allClassesInVm);

			return notSkip;
		} else {
			return true;
		}
	}

	/**
	 * Checks the instrumentation status against a freshly fetched set of loaded classes.
	 */
	@Override
	public boolean isInstrumented(String className, String methodName) {
		return (helper != null ? helper.areMatchingMethodsTraced(className,
				methodName, getClassRepo()) : false);
	}

	private Class[] getClassRepo() {
		if (helper != null) {
			return helper.getAllClassesInVm();
		} else {
			return EMPTY_ARRAY;
		}
	}

	private void refreshRepoOnApply() {
		// The test is by identity, so an empty array returned by the helper is a different object
		// and stays cached until teardown.
		if (allClassesInVm == EMPTY_ARRAY) {
			allClassesInVm = getClassRepo();
		}
	}

	/**
	 * Must run after each trace evaluation; otherwise later evaluations keep checking against a
	 * stale class list.
	 */
	public void teardownAfterTraceEval() {
		allClassesInVm = EMPTY_ARRAY;
	}
	
	@Override
	public String toString() {
		return CommonUtils.formatStringRep(this.getClass().getSimpleName());
	}	
	
    // Holder Pattern for Singleton
    private static class SingletonHolder {
        /**
         * Built on the first getInstance call, through the no-argument constructor that looks up
         * the agent.
         */
        private static final SkipMethodIfAlreadyInstrumentedRule INSTANCE = new SkipMethodIfAlreadyInstrumentedRule();
    }

    public static SkipMethodIfAlreadyInstrumentedRule getInstance() {
        return SingletonHolder.INSTANCE;
    }		
}
