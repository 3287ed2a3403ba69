package com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation;

import java.util.List;

/**
 * Called with the outcome of a request. criterias can be null, as
 * MakePermanentInstrumentationController passes null on failure.
 */
public interface IDynamicInstrumentationStatusListener {
	
	/**
	 * This method is called when an asynchronous request to the model is completed
	 * @param success Whether the request succeeded
	 * @param message A status message describing the outcome of the request
	 * @param criterias The results of the request
	 */
	public void statusUpdate(boolean success, String message, List<DynamicInstrumentationCriteria> criterias);

}
