package com.dorratra.isengard.api;

/**
 * Told by an {@link IsengardClient} when its connection to the server comes up and when it is lost.
 */
public interface IIsengardClient {
	/**
	 * Called once connect has joined the server hub and set up the client's post office.
	 */
	public void connectedToIsengardServer();

	/**
	 * Called when the client is closed, on request or because the server's post office went away.
	 */
	public void lostConnectionToIsengardServer();
}
