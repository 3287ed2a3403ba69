package com.dorratra.introscope.agent.trace.cas;

/**
 * Holds the data of one metric of the transaction structure for the threads that update it and
 * the harvester that reads it.
 */
public interface IRepository {

	/**
	 * Takes the element out for an update; it is given back with {@link #offer(ISharedElement)}.
	 */
	ISharedElement get();

	void offer(ISharedElement offered);

	/**
	 * Reads the data gathered since the last read.
	 */
	ISharedElement read();

	/**
	 * Reads the data gathered since the last read into the given element and returns it.
	 */
	ISharedElement read(ISharedElement result);

	ISharedElement read(IRepositorySustainabilityCallback callback);

	void reset();

	void update(IUpdater updater, long value, long startTime, int hashcode);

	void update(IUpdater updater, long value, long startTime, long endTime);

	/**
	 * True if nothing changed the data since the last read.
	 */
	boolean hasNotChanged();

	boolean shouldBeHarvested();

	/**
	 * Brings the repository back to a consistent state: false drops its data, true keeps what was
	 * just offered back.
	 */
	void cleanup(boolean hasJustBeenOfferedBack);

	void setShutOff(boolean shutOff);

	boolean isShutOff();
}
