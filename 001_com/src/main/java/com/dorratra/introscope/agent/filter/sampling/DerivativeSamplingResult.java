/*
 * Lets a follow-up sampling request ride on an earlier lead result: the start answer and further
 * derivative results come from the lead, and valid requests register their callback on the lead to
 * get its decision.
 */
package com.dorratra.introscope.agent.filter.sampling;

import com.dorratra.introscope.agent.transactiontrace.ISamplingInput;
import com.dorratra.introscope.agent.transactiontrace.ISamplingResult;

final class DerivativeSamplingResult implements ISamplingResult
	{
	DerivativeSamplingResult(SamplingResult lead){ this.lead = lead; }
	
	private final SamplingResult lead;

	public ISamplingResult.Answer shouldStartSampling(){ return lead.shouldStartSampling(); }

	public void determineSampling(ISamplingInput input, Callback callback)
		{
		// Invalid input is answered NO at once, without involving the lead.
		if(!input.valid())
			{
			SamplingResult.execute(callback, ISamplingResult.Answer.create(ISamplingResult.Choice.NO, null)); 
			return;
			}
		lead.addDerivativeCallback(callback);
		}

	public ISamplingResult derivativeSamplingResult()
		{
		return lead.derivativeSamplingResult();
		}

	public boolean isDerivative() { return true; }

	}
