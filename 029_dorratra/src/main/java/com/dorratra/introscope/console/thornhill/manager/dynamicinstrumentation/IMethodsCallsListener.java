package com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation;

/**
 * This interface indicates that the implementing class is a listener to
 * asynchronous requests from the UI for a list of methods called from these
 * methods.
 * 
 * 
 */
public interface IMethodsCallsListener extends IDynamicInstrumenationListener<DynamicInstrumentationCriteria>
{
}
