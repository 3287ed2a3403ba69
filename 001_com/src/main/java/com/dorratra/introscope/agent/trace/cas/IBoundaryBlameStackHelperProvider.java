package com.dorratra.introscope.agent.trace.cas;

/**
 * Gives the boundary helper of the current thread.
 */
public interface IBoundaryBlameStackHelperProvider {

	IBoundaryBlameStackHelper getCurrentThreadHelper();
}
