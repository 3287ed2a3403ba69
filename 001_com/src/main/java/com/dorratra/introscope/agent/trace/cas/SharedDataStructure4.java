package com.dorratra.introscope.agent.trace.cas;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Striped repository: each stripe is a queue of elements. An update takes an element from the
 * stripe its hashcode picks (or a fresh one if the stripe is empty), changes it and queues it
 * again, so updaters never wait for each other. A read merges every queued element of every
 * stripe.
 */
public class SharedDataStructure4 implements IInstanceFactoryRepository {

	private final ISharedElement kInstancer;

	private final ConcurrentLinkedQueue<ISharedElement>[] fStripes;

	private volatile boolean fTouched = false;

	private volatile boolean fShutOff = false;

	public SharedDataStructure4(ISharedElement instance) {
		this(instance, 1);
	}

	/**
	 * A number of stripes below 1 gives one stripe.
	 */
	@SuppressWarnings("unchecked")
	public SharedDataStructure4(ISharedElement instance, int numberOfStripes) {
		kInstancer = instance;
		fStripes = new ConcurrentLinkedQueue[numberOfStripes < 1 ? 1 : numberOfStripes];
		for (int i = 0; i < fStripes.length; i++) {
			fStripes[i] = new ConcurrentLinkedQueue<ISharedElement>();
		}
	}

	private ConcurrentLinkedQueue<ISharedElement> getStripe(int hashcode) {
		return fStripes[(hashcode & Integer.MAX_VALUE) % fStripes.length];
	}

	public ISharedElement get() {
		fTouched = true;
		ISharedElement element = fStripes[0].poll();
		if (element == null) {
			return kInstancer.getSharedElementInstance();
		}
		return element;
	}

	public void offer(ISharedElement offered) {
		fTouched = true;
		fStripes[0].offer(offered);
	}

	public void update(IUpdater updater, long value, long startTime, int hashcode) {
		fTouched = true;
		ConcurrentLinkedQueue<ISharedElement> stripe = getStripe(hashcode);
		ISharedElement element = stripe.poll();
		if (element == null) {
			element = kInstancer.getSharedElementInstance();
		}
		updater.update(element, value, startTime);
		stripe.offer(element);
	}

	public void update(IUpdater updater, long value, long startTime, long endTime) {
		update(updater, value, startTime, 0);
	}

	/**
	 * Merges all queued elements into one. Consumed data is taken out; data that is not consumed
	 * on read stays, as one element with its minimum and maximum reset. Elements that an updater
	 * holds during the read are queued afterwards and seen by the next read.
	 */
	public ISharedElement read() {
		fTouched = false;
		ISharedElement merged = kInstancer.getSharedElementInstance();
		for (int i = 0; i < fStripes.length; i++) {
			ISharedElement polled;
			while ((polled = fStripes[i].poll()) != null) {
				merged.merge(polled);
			}
		}
		ISharedElement result = kInstancer.getSharedElementInstance();
		result.merge(merged);
		if (!merged.shouldBeConsumendOnRead()) {
			merged.resetMinMax();
			fStripes[0].offer(merged);
		}
		return result;
	}

	public ISharedElement read(ISharedElement result) {
		result.merge(read());
		return result;
	}

	public ISharedElement read(IRepositorySustainabilityCallback callback) {
		return read();
	}

	public void reset() {
		fTouched = true;
		for (int i = 0; i < fStripes.length; i++) {
			fStripes[i].clear();
		}
	}

	public boolean hasNotChanged() {
		return !fTouched;
	}

	public boolean shouldBeHarvested() {
		return (!kInstancer.shouldBeConsumendOnRead() || fTouched);
	}

	public ISharedElement getSharedElementInstance() {
		return kInstancer.getSharedElementInstance();
	}

	/**
	 * true folds the queued elements into one; false drops them.
	 */
	public void cleanup(boolean hasJustBeenOfferedBack) {
		if (hasJustBeenOfferedBack) {
			ISharedElement merged = kInstancer.getSharedElementInstance();
			for (int i = 0; i < fStripes.length; i++) {
				ISharedElement polled;
				while ((polled = fStripes[i].poll()) != null) {
					merged.merge(polled);
				}
			}
			fStripes[0].offer(merged);
		} else {
			reset();
		}
	}

	public void setShutOff(boolean shutOff) {
		fShutOff = shutOff;
	}

	public boolean isShutOff() {
		return fShutOff;
	}

	public String toString() {
		return Thread.currentThread().getName() + " stripes = " + fStripes.length;
	}
}
