package com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation;

import java.util.List;

/**
 * This interface indicates that the implementing class is a listener to
 * asynchronous dynamic instrumentation tracer requests.
 * 
 * 
 */
public interface IDynamicInstrumenationListener<E>
{
	/**
	 * This method is called when the model is loading new data
	 * @param data The list containing new data
	 */
	public void addData(List<E> data);
}
