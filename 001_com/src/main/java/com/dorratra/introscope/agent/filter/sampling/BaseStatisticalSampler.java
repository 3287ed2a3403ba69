/*
 * Keeps the best-scoring transactions of each interval. While enabled, shouldSample hands out a
 * MAYBE result; when sampling is decided, appraise scores the input and the element goes into the
 * current heap. An element that stays gets MAYBE and an element the heap returns as discarded gets
 * NO. When the interval expires, the heap is atomically swapped for a fresh one and every
 * remaining element gets YES; cleanup gives NO instead. insert re-checks the reference under the
 * heap's monitor, so no element lands in a heap that has already been drained.
 */
package com.dorratra.introscope.agent.filter.sampling;

import com.dorratra.introscope.agent.transactiontrace.ISamplingInput;
import com.dorratra.introscope.agent.transactiontrace.ISamplingResult;

import java.util.concurrent.atomic.AtomicReference;

abstract class BaseStatisticalSampler extends IntervalBasedSampler
	{
	
	private final class StatisticalSamplingResult extends SamplingResult
		{
		/**
		 * Starts as MAYBE with no sampler name; the final answer arrives later through the
		 * callback.
		 */
		public StatisticalSamplingResult() { 	super(ISamplingResult.Answer.create(ISamplingResult.Choice.MAYBE, null)); }

		@Override
		protected void determineSamplingInternal(ISamplingInput input, ISamplingResult.Callback callback)
			{
			long value = appraise(input);
			String resource = input.resource();
			StatisticalElement element = new StatisticalElement(callback, resource, value);
			insert(element);
			}
		
		}

	/**
	 * Score used by the heap to rank elements; a subclass can negate a value to reverse the
	 * ranking.
	 */
	protected abstract long appraise(ISamplingInput input);

	@Override
	public ISamplingResult shouldSample()
		{
		if (isEnabled())
			{
			if (fFeedback.isTraceEnabled(kSamplingModule))
				{
				fFeedback.trace(kSamplingModule,  name() + " sampling strategy 'may be' allowed sampling of transaction");
				}
			return new StatisticalSamplingResult();
			}
		return SamplingResult.NO;
		}

	private void insert(StatisticalElement element)
		{
		IStatisticalHeap heap = heapReference.get();
		synchronized(heap)
			{
			// The swap happens before draining takes the monitor, so a mismatch here means the
			// heap was already replaced and the insert must retry.
			if(heap == heapReference.get())
				{
				StatisticalElement discarded = heap.insert(element);
				// insert returns the evicted element or null. If the new element itself is
				// returned, it gets only NO; otherwise it gets MAYBE, and any other evicted
				// element gets NO.
				if(discarded != element)
					{
					executeCallback(element, 
									ISamplingResult.Answer.
										create(ISamplingResult.Choice.MAYBE, name()));
					}
				if(discarded != null)
					{
					executeCallback(discarded, 
									ISamplingResult.Answer.
										create(ISamplingResult.Choice.NO, name()));
					}
				return;
				}
			}
		// The heap was swapped before the monitor was taken, so the element goes to the new heap.
		insert(element);
		}

	private final AtomicReference<IStatisticalHeap> heapReference = new AtomicReference<IStatisticalHeap>(createHeap());

	/**
	 * The heap takes the per-interval count when it is created, so a changed count applies from
	 * the next swap.
	 */
	private IStatisticalHeap createHeap() { return StatisticalHeap.create(fSamplesCountPerInterval); }

	/**
	 * Called by initMainTimer whenever the timer is re-registered, so enabling, disabling or
	 * changing the count or duration rejects all pending elements with NO.
	 */
	@Override
	protected void cleanup()
		{
		IStatisticalHeap old = heapReference.getAndSet(createHeap());
		executeCallbacks(old, ISamplingResult.Choice.NO);
		super.cleanup();
		}

	final void executeCallback(StatisticalElement element, ISamplingResult.Answer answer)
		{
		if(fFeedback.isDebugEnabled(kSamplingModule))
			{
			switch(answer.choice)
				{
				case YES:
					fFeedback.debug(kSamplingModule, "Sampler " + name() + " will report sampled transacion with score=" + element.value + ", hash=" + element);
					break;
				case NO:
					fFeedback.debug(kSamplingModule, "Sampler " + name() + " discarded sampled transacion with score=" + element.value + ", hash=" + element);
					break;
				case MAYBE:
					fFeedback.debug(kSamplingModule, "Sampler " + name() + " is trying to keep sampled transacion with score=" + element.value + ", hash=" + element);
					break;
				default: break;
				}
			}
		SamplingResult.execute(element.pendingCallback, answer);
		}

	@Override
	protected void onDurationExpired()
		{
		// Swap first, so new inserts go to the fresh heap while the old one is drained with YES.
		IStatisticalHeap old = heapReference.getAndSet(createHeap());

		executeCallbacks(old, ISamplingResult.Choice.YES);
		}

	private final void executeCallbacks(IStatisticalHeap heap, ISamplingResult.Choice returnValue)
		{
		synchronized(heap)
			{
			StatisticalElement[] arr = heap.toArray();
			int count = arr.length;
			if(count == 0) { return; } 
			// One Answer object is shared by every element drained in this call.
			ISamplingResult.Answer answer = ISamplingResult.Answer.create(returnValue, name());
			for(int i = 0; i < count; ++i)
				{
				executeCallback(arr[i], answer);
				}
			}
		}

	}
