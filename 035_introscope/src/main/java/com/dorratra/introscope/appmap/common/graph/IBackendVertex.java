package com.dorratra.introscope.appmap.common.graph;

/**
 * Implemented by vertices that represent backend systems.
 */
public interface IBackendVertex {

	/**
	 * @return {@code true}, if this backend vertex is an orphan
	 */
	public boolean isOrphan();
}
