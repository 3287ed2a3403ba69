package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.blame.BoundaryBlameStack;

/**
 * Keeps the frontend and backend boundary of the transaction on the current thread, as a
 * BoundaryBlameStack signals them.
 */
public interface IBoundaryBlameStackHelper {

	void setBoundaryBlameStack(BoundaryBlameStack stack);

	void signalNewFrontend(String frontend);

	void signalFrontendPopped(String frontend);

	void signalNewBackend(String backend);

	void signalBackendPopped(String backend);

	String getFrontend();

	String getBackend();

	boolean isInBackend();
}
