/*
 * Answers YES while a shared atomic counter is positive and NO otherwise; subclasses refill the
 * counter.
 */
package com.dorratra.introscope.agent.filter.sampling;

import com.dorratra.introscope.agent.transactiontrace.ISamplingResult;

import java.util.concurrent.atomic.AtomicInteger;

abstract class IntervalBasedCountingSampler extends IntervalBasedSampler
	{
	protected final AtomicInteger fCounter = new AtomicInteger();

	@Override
	public ISamplingResult shouldSample()
		{
		// getAndDecrement is atomic, so with a counter of 1 only one of two concurrent callers
		// sees 1 and gets YES. When disabled, the short-circuit leaves the counter untouched.
		if (isEnabled() && fCounter.getAndDecrement() > 0)
			{
			if(fFeedback.isTraceEnabled(kSamplingModule))
				{
				fFeedback.trace(kSamplingModule, name() + " sampling strategy allowed sampling of transaction");
				}
			return SamplingResult.YES(name());
			}
		return SamplingResult.NO;
		}
	}
