package com.dorratra.introscope.agent.transactiontrace;

import java.util.List;

/**
 *  Provider which can return a list of parameters for a key,
 *  for cases where the same correlation parameter arrives more than once.
 * 
 */
public interface CrossCorrelationListParameterProvider
{
	
	/**
	 * Gets the parameter list with this name.
	 * @param key the key to find correlation list for
	 * @return the list
	 */
	public List<String> getParam(String key);

}
