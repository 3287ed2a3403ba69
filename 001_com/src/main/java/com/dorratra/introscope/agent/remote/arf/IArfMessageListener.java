package com.dorratra.introscope.agent.remote.arf;

/**
 * Receives what arrives on an ARF connection.
 */
public interface IArfMessageListener
{
	/**
	 * @param connection the connection
	 * @param message a message received on it
	 */
	public void processMessage(AArfConnection connection, ArfMessage message);

	/**
	 * @param connection a connection that was reset
	 */
	public void resetConnection(AArfConnection connection);

	/**
	 * @param connection the connection
	 * @param rawMessage the text that could not be handled, or null
	 * @param exception what went wrong
	 */
	public void processMessageError(AArfConnection connection, String rawMessage, ArfException exception);
}
