package com.dorratra.introscope.agent.trace.cas;

import java.util.Map;

/**
 * implementing this interface allows the cursor to request additional transaction
 * identifiers to be added for its transaction.
 *  
 */
public interface IParamsProviderElement {

	/**
	 * transaction elements implementing this interface can populate the passed in map with additional transaction identifiers.
	 * 
	 * @param paramsMap
	 *            map to fill in with additional transaction identifiers
	 */
	public void addParams(Map<String, String> paramsMap);

}
