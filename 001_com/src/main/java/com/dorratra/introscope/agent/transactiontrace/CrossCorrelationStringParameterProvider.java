package com.dorratra.introscope.agent.transactiontrace;

/**
 * Provider of a correlation parameter whose value is computed when it is sent, such as the id of
 * the current transaction.
 */
public interface CrossCorrelationStringParameterProvider
{

	/**
	 * Gets the parameter with this name.
	 * @param key the key to find the correlation value for
	 * @return the value, or null if this provider has none for the key
	 */
	public String getParam(String key);

}
