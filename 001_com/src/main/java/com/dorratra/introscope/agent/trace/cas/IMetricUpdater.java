package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

/**
 * Updates the metrics of the transaction element that a traced component starts or ends at.
 */
public interface IMetricUpdater {

	void doOnStartTrace(int tracerIndex, IStackElement data, ITransactionElement element);

	void doOnEndTrace(int tracerIndex, IStackElement data, ITransactionElement element);
}
