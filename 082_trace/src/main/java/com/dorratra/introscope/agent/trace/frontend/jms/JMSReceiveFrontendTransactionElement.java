/*
 * Transaction element for JMS receive frontend traces that carries one extra repository for
 * estimated time, besides those given to WilyTransactionElement. The constructor hands every other
 * argument to the superclass unchanged, keeps fEstimatedTimeDataStructure in its own field and
 * exposes it through getEstimatedTimeRepository. JMSReceiveFrontendTracer.doOnEndTrace reads it
 * from the start blame point and places it in the receive cache.
 */
package com.dorratra.introscope.agent.trace.frontend.jms;

import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;

import java.util.Map;

public class JMSReceiveFrontendTransactionElement extends WilyTransactionElement {
	/**
	 * Passed straight from the constructor; when it is null, JMSReceiveParentTracer skips the
	 * update instead of failing.
	 */
	final IRepository fEstimatedTimeDataStructure;

	public JMSReceiveFrontendTransactionElement(Object agentMetricName, String traceCtxId, int failureDataFlag,
			boolean isMetricContainer, ITransactionElement parent, IBlameTransactionElement swingParentForErrorChecking,
			IBlameTransactionElement thisAsLastTransactionElement, Map wilyCalculators,
			IRepository fTimerDataStructure, IRepository fEstimatedTimeDataStructure, IRepository fPerIntervalDataStructure,
			IRepository fConcurrentInvocationDataStructure, IRepository fErrorsDataStructure, IRepository fStallsDataStructure,
			ProbeInformation probeInformation, boolean containsErrorRates, boolean containsStallRates, long recurrenceCount) {
		super(agentMetricName, traceCtxId, failureDataFlag, isMetricContainer, parent, swingParentForErrorChecking,
				thisAsLastTransactionElement, wilyCalculators, fTimerDataStructure, fPerIntervalDataStructure,
				fConcurrentInvocationDataStructure, fErrorsDataStructure, fStallsDataStructure, probeInformation,
				containsErrorRates, containsStallRates, recurrenceCount);

		this.fEstimatedTimeDataStructure = fEstimatedTimeDataStructure;
	}

	public IRepository getEstimatedTimeRepository() {
		return this.fEstimatedTimeDataStructure;
	}

}
