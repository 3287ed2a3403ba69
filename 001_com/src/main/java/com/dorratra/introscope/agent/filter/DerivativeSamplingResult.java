/*
 * Follows a lead SamplingResult: the start answer and any further derivative result come from the
 * lead, and determineSampling ignores its input and hands the callback to the lead.
 */
package com.dorratra.introscope.agent.filter;

import com.dorratra.introscope.agent.transactiontrace.ISamplingInput;
import com.dorratra.introscope.agent.transactiontrace.ISamplingResult;

final class DerivativeSamplingResult implements ISamplingResult {
	private final SamplingResult lead;
	
	DerivativeSamplingResult(SamplingResult lead) {
		this.lead = lead;
	}
	
	public Answer shouldStartSampling() {
		return lead.shouldStartSampling();
	}

	public void determineSampling(ISamplingInput input, Callback callback) {
		lead.addDerivativeCallback(callback);
	}

	public ISamplingResult derivativeSamplingResult() {
		return lead.derivativeSamplingResult();
	}
}
