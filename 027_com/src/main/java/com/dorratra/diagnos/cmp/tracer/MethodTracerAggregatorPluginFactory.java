package com.dorratra.diagnos.cmp.tracer;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry from name to a prebuilt aggregate. getAggregator returns the stored instance itself, or
 * null for an unknown name.
 */
public class MethodTracerAggregatorPluginFactory {

	static final Map aggregators = new HashMap();
	
	/**
	 * store a pre-built instance of a DGAggregateMethodTracer associated with name
	 */
	public static synchronized void addAggregator(String name, DGAggregateMethodTracer tracer)
	{
		// Registering a name again replaces the earlier instance.
		aggregators.put(name, tracer);
	}
	
	public static DGAggregateMethodTracer getAggregator(String name)
	{
		return (DGAggregateMethodTracer)aggregators.get(name);
	}
}
