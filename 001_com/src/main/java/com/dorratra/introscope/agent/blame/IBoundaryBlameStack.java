package com.dorratra.introscope.agent.blame;

/**
 * A blame stack that charges errors to its frontend and backend boundaries.
 */
public interface IBoundaryBlameStack {

	/**
	 * @param flag
	 *            bit 0x2 set: errors of the component are also charged to the enclosing
	 *            boundaries
	 */
	void setComponentMetricPropagateFlag(String component, int flag);
}
