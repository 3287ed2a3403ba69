package com.dorratra.introscope.agent.transactiontrace;

/**
 * Simple parameter consumer that allows correlation headers to be consumed
 *  
 */
public interface ICorrelationParameterConsumer
{

	/**
	 * Attempt to put the given correlation header.
	 */
	public void putCorrelationParameter(String headerName, String correlationHeaderValue);

	/**
	 * Return true if the given correlation header has already been set.
	 */
	public boolean isCorrelationParamterSet(String headerName);
}
