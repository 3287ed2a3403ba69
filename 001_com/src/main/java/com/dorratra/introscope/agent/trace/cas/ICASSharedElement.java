package com.dorratra.introscope.agent.trace.cas;

/**
 * A shared element that is updated in place with compare-and-set, so threads never need to take
 * it out of its repository.
 */
public interface ICASSharedElement extends ISharedElement {

	/**
	 * A copy of the current data, taken without stopping the updating threads.
	 */
	ISharedElement getThreadSafeBookmark();

	/**
	 * A new empty element of the same kind.
	 */
	ICASSharedElement getCASInstance();
}
