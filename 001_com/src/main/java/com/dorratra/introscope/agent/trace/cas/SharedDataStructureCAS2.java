package com.dorratra.introscope.agent.trace.cas;

/**
 * Counter repository around one element that updates itself with compare-and-set: it is never
 * taken out, so no thread waits for another.
 */
public class SharedDataStructureCAS2 implements ICounterRepository {

	private final ICASSharedElement fElement;

	private volatile boolean fTouched = false;

	private volatile boolean fShutOff = false;

	public SharedDataStructureCAS2(ICASSharedElement element) {
		fElement = element;
	}

	public ISharedElement get() {
		fTouched = true;
		return fElement;
	}

	/**
	 * An element other than this repository's own is merged into it.
	 */
	public void offer(ISharedElement offered) {
		fTouched = true;
		if (offered != fElement) {
			fElement.merge(offered);
		}
	}

	public void update(IUpdater updater, long value, long startTime, int hashcode) {
		fTouched = true;
		updater.update(fElement, value, startTime);
	}

	public void update(IUpdater updater, long value, long startTime, long endTime) {
		update(updater, value, startTime, 0);
	}

	public void increase(long time) {
		fTouched = true;
		fElement.increase(time);
	}

	public void decrease(long time) {
		fTouched = true;
		fElement.decrease(time);
	}

	/**
	 * A copy of the current data; the element is then reset, or only its minimum and maximum if
	 * its data is not consumed on read.
	 */
	public ISharedElement read() {
		fTouched = false;
		ISharedElement result = fElement.getThreadSafeBookmark();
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

	public void reset() {
		fTouched = true;
		fElement.reset();
	}

	public boolean hasNotChanged() {
		return !fTouched;
	}

	public boolean shouldBeHarvested() {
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

	public String toString() {
		return Thread.currentThread().getName() + " value = " + fElement;
	}
}
