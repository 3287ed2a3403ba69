package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.hc2.CountMetricGathererWrapper;

/**
 * Counter repository whose one element is only touched under the repository's lock.
 */
public class SharedDataStructure5 implements ICounterRepository {

	private final ISharedElement kInstancer;

	private final ISharedElement fElement;

	private boolean fTouched = false;

	private volatile boolean fShutOff = false;

	/**
	 * @param shouldBeConsumedOnRead
	 *            true if a read takes the count out, false if the count stays
	 */
	public SharedDataStructure5(boolean shouldBeConsumedOnRead) {
		kInstancer = CountMetricGathererWrapper.getFactory(shouldBeConsumedOnRead);
		fElement = kInstancer.getSharedElementInstance();
	}

	/**
	 * A fresh element is handed out: its changes reach this repository when it is offered back.
	 */
	public synchronized ISharedElement get() {
		fTouched = true;
		return kInstancer.getSharedElementInstance();
	}

	/**
	 * An element other than this repository's own is merged into it.
	 */
	public synchronized void offer(ISharedElement offered) {
		fTouched = true;
		if (offered != fElement) {
			fElement.merge(offered);
		}
	}

	public synchronized void update(IUpdater updater, long value, long startTime, int hashcode) {
		fTouched = true;
		updater.update(fElement, value, startTime);
	}

	public void update(IUpdater updater, long value, long startTime, long endTime) {
		update(updater, value, startTime, 0);
	}

	public synchronized void increase(long time) {
		fTouched = true;
		fElement.increase(time);
	}

	public synchronized void decrease(long time) {
		fTouched = true;
		fElement.decrease(time);
	}

	public synchronized ISharedElement read() {
		fTouched = false;
		ISharedElement result = kInstancer.getSharedElementInstance();
		result.merge(fElement);
		if (fElement.shouldBeConsumendOnRead()) {
			fElement.reset();
		} else {
			fElement.resetMinMax();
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

	public synchronized void reset() {
		fTouched = true;
		fElement.reset();
	}

	public synchronized boolean hasNotChanged() {
		return !fTouched;
	}

	public synchronized boolean shouldBeHarvested() {
		return !fElement.shouldBeConsumendOnRead() || fTouched;
	}

	/**
	 * false resets the element; true leaves it as is.
	 */
	public void cleanup(boolean hasJustBeenOfferedBack) {
		if (!hasJustBeenOfferedBack) {
			reset();
		}
	}

	public void setShutOff(boolean shutOff) {
		fShutOff = shutOff;
	}

	public boolean isShutOff() {
		return fShutOff;
	}

	public synchronized String toString() {
		return Thread.currentThread().getName() + " value = " + fElement;
	}
}
