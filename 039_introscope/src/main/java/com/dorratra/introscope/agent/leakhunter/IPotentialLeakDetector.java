package com.dorratra.introscope.agent.leakhunter;

/**
 * Specification for a potential leak detector, which is used to
 * determine whether or not a given collection is leaking according
 * to its underlying logic.
 */
public interface IPotentialLeakDetector
{
	/**
	 * Core functionality of the potential leak detector.
	 * Should be able to analyze ALL of the current state
	 * and information given and make a provisional decision
	 * about whether the collection is leaking, is potentially
	 * leaking, or is definitely NOT leaking. Note that there
	 * is a separation between ANALYSIS (which is actually
	 * this class) and ACTION, which is caused by the API
	 * that calls this method, which ACTS on the collection,
	 * or potential leak or whatever it happens to do.
	 * 
	 * @param nowInMillis The non-negative of NOW in
	 *             milliseconds (as returned by
	 *             System.currentTimeMillis()).
	 * @param newSize The new size of the tracked collection.
	 * @param trackedObject The non-null, valid reference to the object
	 * 		   that is currently being tracked.
	 * @return True if the currently tracked collection is
	 *         determined to be leaking (based on the current
	 *         set of data sent into this potential leak
	 *         detector).
	 */
	public boolean IPotentialLeakDetector_hasLeak(long nowInMillis, int newSize, Object trackedObject);
}
