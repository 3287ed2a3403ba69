package com.dorratra.introscope.agent.intelligent.detection;

/**
 * The candidate finder run from which a thread may record again.
 */
public interface RunSelectionId {

	int getRunSelectionId();

	void setRunSelectionId(int id);
}
