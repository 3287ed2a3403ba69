package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

/**
 * Receives the results of a dynamic instrumentation request, which may come in several parts.
 */
public interface IDynamicInstrumentationListener
{
	/**
	 * @param result a result, or the next part of one
	 */
	public void deliverResult(DynamicInstrumentationResult result);
}
