/*
 * Backend transaction element that behaves as a WilyTransactionElement, passing every constructor
 * argument straight through. Its one addition is tagging the parameter map it is given as
 * automatic.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IParamsProviderElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

import java.util.Map;

public class AutomaticBackendTransactionElement extends WilyTransactionElement implements IParamsProviderElement {
	/**
	 * Builds the element without a filter enabler bit, leaving that to the parent constructor's
	 * own handling.
	 */
	public AutomaticBackendTransactionElement(Object key, String componentName, int blameStatus, boolean isStartTrace,
			ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start,
			Map agentMetrics, IRepository fTimerDataStructure, IRepository fPerIntervalDataStructure,
			IRepository fConcurrentInvocationDataStructure, IRepository fErrorsDataStructure, IRepository fStallsDataStructure,
			ProbeInformation info, boolean isSubscribedForDownstreamErrors, boolean isSubscribedForDownstreamStalls) {
		super(key, componentName, blameStatus, isStartTrace, parent, previous, start, agentMetrics, fTimerDataStructure,
				fPerIntervalDataStructure, fConcurrentInvocationDataStructure, fErrorsDataStructure, fStallsDataStructure,
				info, isSubscribedForDownstreamErrors, isSubscribedForDownstreamStalls);

	}

	/**
	 * Same as the other constructor but also forwards filterEnablerBit to the parent.
	 */
	public AutomaticBackendTransactionElement(Object key, String componentName, int blameStatus, boolean isStartTrace,
			ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start,
			Map agentMetrics, IRepository fTimerDataStructure, IRepository fPerIntervalDataStructure,
			IRepository fConcurrentInvocationDataStructure, IRepository fErrorsDataStructure, IRepository fStallsDataStructure,
			ProbeInformation info, boolean isSubscribedForDownstreamErrors, boolean isSubscribedForDownstreamStalls,
			long filterEnablerBit) {
		super(key, componentName, blameStatus, isStartTrace, parent, previous, start, agentMetrics, fTimerDataStructure,
				fPerIntervalDataStructure, fConcurrentInvocationDataStructure, fErrorsDataStructure, fStallsDataStructure,
				info, isSubscribedForDownstreamErrors, isSubscribedForDownstreamStalls, filterEnablerBit);

	}

	/**
	 * Puts ExitPointTracer.IS_AUTOMATIC_PARAM_VALUE under the key "Is Automatic" into the caller's
	 * map, replacing any earlier value for that key and leaving other entries alone.
	 */
	public void addParams(Map parameters) {
		parameters.put("Is Automatic", ExitPointTracer.IS_AUTOMATIC_PARAM_VALUE);

	}

}
