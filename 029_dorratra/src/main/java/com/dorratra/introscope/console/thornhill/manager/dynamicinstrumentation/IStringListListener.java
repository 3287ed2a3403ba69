package com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation;

/**
 * This interface indicates that the implementing class is a listener to
 * asynchronous requests for String lists. The typical case is a listener to
 * queries for a list of tracer groups.
 * 
 * 
 */
public interface IStringListListener extends IDynamicInstrumenationListener<String>
{
}
