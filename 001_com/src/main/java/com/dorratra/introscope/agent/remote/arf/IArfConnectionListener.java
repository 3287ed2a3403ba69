package com.dorratra.introscope.agent.remote.arf;

/**
 * Told of each new connection an ARF transport accepts, by its kind.
 */
public interface IArfConnectionListener
{
	/**
	 * @param connection a new data connection
	 */
	public void openConnection(ArfDataConnection connection);

	/**
	 * @param connection a new command connection
	 */
	public void openConnection(ArfCommandConnection connection);
}
