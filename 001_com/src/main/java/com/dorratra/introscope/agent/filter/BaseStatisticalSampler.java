/*
 * Picks, for each interval, the transactions that score highest under the subclass's appraise
 * method. When enabled, shouldSample returns a MAYBE result. Determining that result appraises the
 * input and inserts its callback and score into the sorted set held in top. If the set is full and
 * the newcomer cannot beat its smallest element, the newcomer is answered NO at once. A kept
 * element is answered MAYBE and may later be evicted with NO. At interval expiry the set is
 * swapped for an empty one, and the survivors, up to the per-interval count, are answered YES.
 */
package com.dorratra.introscope.agent.filter;

import com.dorratra.introscope.agent.transactiontrace.ISamplingInput;
import com.dorratra.introscope.agent.transactiontrace.ISamplingResult;

import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicReference;

abstract class BaseStatisticalSampler extends IntervalBasedSampler {
	private static final class Element {
		final ISamplingResult.Callback pendingCallback;
		
		final long value;
		
		private Element(ISamplingResult.Callback pendingCallback, long value) {
			this.pendingCallback = pendingCallback;
			this.value = value;
		}
		
		/**
		 * Orders by score alone, so the set treats two elements with equal scores as one.
		 */
		private static final Comparator<Element> COMPARATOR = new Comparator<Element>() {
			public int compare(Element o1, Element o2) {
				if (o1.value < o2.value) {
					return -1;
				}
				if (o1.value > o2.value) {
					return 1;
				}
				return 0;
			}
		};
	}
	
	/**
	 * Replaced atomically on expiry and cleanup, so inserts made after a swap land in the new
	 * interval's set.
	 */
	private final AtomicReference<ConcurrentSkipListSet<Element>> top = new AtomicReference<ConcurrentSkipListSet<Element>>(new ConcurrentSkipListSet<Element>(Element.COMPARATOR));

	private final class StatisticalSamplingResult extends SamplingResult {
		public StatisticalSamplingResult() {
			super(new ISamplingResult.Answer(ISamplingResult.Choice.MAYBE, null));
		}

		@Override
		protected void determineSamplingInternal(ISamplingInput input, ISamplingResult.Callback callback) {
			long value = appraise(input);
			Element element = new Element(callback, value);
			insert(element);
		}
	}
	
	public ISamplingResult shouldSample() {
		if (isEnabled()) {
			if (fFeedback.isTraceEnabled(kSamplingModule)) {
				fFeedback.trace(kSamplingModule, name() + " sampling strategy 'may be' allowed sampling of transaction");
			}
			return new StatisticalSamplingResult();
		} else {
			return SamplingResult.NO;
		}
	}
	
	protected abstract long appraise(ISamplingInput input);
		
	/**
	 * first() throws on an empty set; returning null lets insert skip the comparison.
	 */
	private final Element smallest(ConcurrentSkipListSet<Element> currentTop) {
		try {
			return currentTop.first();
		} catch (NoSuchElementException e) {
			return null;
		}
	}

	private final void discard(Element element) {
		if (fFeedback.isDebugEnabled(kSamplingModule)) {
			fFeedback.debug(kSamplingModule, "Sampler " + name() + " is going to discard element outright with hash=" + element);
		}
		element.pendingCallback.onSamplingDetermined(new ISamplingResult.Answer(ISamplingResult.Choice.NO, name()));
	}

	/**
	 * With a count of 3 and held scores {10, 20, 30}, a score of 15 is kept and 10 is then evicted
	 * with NO; a score of 10 or lower is discarded outright.
	 */
	private void insert(Element element) {
		ConcurrentSkipListSet<Element> currentTop = top.get();
		// Read once so the fullness check and the trim use the same count.
		int samplesPerInterval = fSamplesCountPerInterval;
		if (currentTop.size() >= samplesPerInterval) {
			Element smallest = smallest(currentTop);
			// Ties with the smallest lose, so at equal scores the earlier element stays.
			if (smallest != null && Element.COMPARATOR.compare(element, smallest) <= 0) {
				discard(element);
				return;
			}
		}
		if (fFeedback.isDebugEnabled(kSamplingModule)) {
			fFeedback.debug(kSamplingModule, "Sampler " + name() + " is trying to keep element with hash=" + element);
		}
		// A kept callback hears MAYBE now and YES or NO later from trimToSize.
		element.pendingCallback.onSamplingDetermined(new ISamplingResult.Answer(ISamplingResult.Choice.MAYBE, name()));
		// Fails when an element with the same score is already held.
		if (!currentTop.add(element)) {
			discard(element);
			return;
		}
		trimToSize(currentTop, samplesPerInterval, ISamplingResult.Choice.NO);
	}
	
	/**
	 * Polls from the smallest score upward, answering each removed callback with returnValue,
	 * until size remain; a size of 0 empties the set.
	 */
	private void trimToSize(ConcurrentSkipListSet<Element> set, int size, ISamplingResult.Choice returnValue) {
		while (set.size() > size) {
			Element removed = set.pollFirst();
			if (removed == null) {
				return;
			}
			if (fFeedback.isDebugEnabled(kSamplingModule)) {
				if (returnValue == ISamplingResult.Choice.YES) {
					fFeedback.debug(kSamplingModule, "Sampler " + name() + " will report sampled transacion with score=" + removed.value + ", hash=" + removed);
				} else {
					fFeedback.debug(kSamplingModule, "Sampler " + name() + " discarded sampled transacion with score=" + removed.value + ", hash=" + removed);
				}
			}
			SamplingResult.execute(removed.pendingCallback, new ISamplingResult.Answer(returnValue, name()));
		}
	}
	
	@Override
	protected void cleanup() {
		// Answers every pending element NO before closing the timer, so each restart through
		// initMainTimer also drops the current interval's candidates.
		ConcurrentSkipListSet<Element> old = top.getAndSet(new ConcurrentSkipListSet<Element>(Element.COMPARATOR));
		trimToSize(old, 0, ISamplingResult.Choice.NO);
		super.cleanup();
	}
	
	@Override
	protected void onDurationExpired() {
		ConcurrentSkipListSet<Element> fromPreviousInterval = top.getAndSet(new ConcurrentSkipListSet<Element>(Element.COMPARATOR));
		// Trimming first with NO covers a set that grew past the count; the rest, smallest first,
		// then get YES.
		trimToSize(fromPreviousInterval, fSamplesCountPerInterval, ISamplingResult.Choice.NO);
		trimToSize(fromPreviousInterval, 0, ISamplingResult.Choice.YES);
	}
}
