package com.dorratra.introscope.agent.connection;

/**
 * The agent as the connection manager sees it: the source of the timeslice data it sends.
 */
public interface IAgentHarvester
{
	/**
	 * Gathers the data of the timeslice that ends now and hands it to the connection.
	 * @param when the end of the timeslice, in milliseconds
	 * @param timesliceType 0 sliced metrics, 1 the first timeslice of a connection, 2 a normal one
	 */
	public void harvest(long when, int timesliceType);

	/**
	 * @return the length of a timeslice, in milliseconds
	 */
	public int getHarvestPeriodInMillis();
}
