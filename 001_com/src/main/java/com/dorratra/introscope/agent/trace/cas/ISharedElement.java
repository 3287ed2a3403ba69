package com.dorratra.introscope.agent.trace.cas;

/**
 * The data element an IRepository holds and hands out to the threads that update it.
 */
public interface ISharedElement extends IGathererElement {

	/**
	 * A new empty element of the same kind and consume-on-read setting.
	 */
	ISharedElement getSharedElementInstance();

	/**
	 * True if a read takes the data out of the repository (the element is reset after it), false
	 * if the value stays and only the minimum and maximum are reset.
	 */
	boolean shouldBeConsumendOnRead();

	void resetMinMax();
}
