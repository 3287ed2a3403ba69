package com.dorratra.introscope.agent.blamestackfeature;

/**
 * A feature that takes part in the error propagation of a boundary blame stack.
 */
public interface IBoundaryBlameStackFeature {

	/**
	 * @param flag
	 *            bit 0x2 set: the component's metrics are propagated to the enclosing boundaries
	 */
	void setComponentMetricPropagateFlag(String component, int flag);
}
