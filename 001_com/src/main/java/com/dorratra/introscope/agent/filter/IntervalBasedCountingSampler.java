/*
 * Returns YES while a shared counter is positive; subclasses refill the counter on their own
 * schedule.
 */
package com.dorratra.introscope.agent.filter;

import com.dorratra.introscope.agent.transactiontrace.ISamplingResult;

import java.util.concurrent.atomic.AtomicInteger;

abstract class IntervalBasedCountingSampler extends IntervalBasedSampler {
	protected final AtomicInteger fCounter = new AtomicInteger();

	public ISamplingResult shouldSample() {
		// Disabled calls leave the counter alone; otherwise it keeps falling below zero, so a
		// counter of 1 gives YES and leaves 0, and the next call gives NO and leaves -1.
		if (isEnabled() && fCounter.getAndDecrement() > 0) {
			if (fFeedback.isTraceEnabled(kSamplingModule)) {
				fFeedback.trace(kSamplingModule, name() + " sampling strategy allowed sampling of transaction");
			}
			return SamplingResult.YES(name());
		} else {
			return SamplingResult.NO;
		}
	}
}
