package com.dorratra.introscope.agent.trace;

/**
 * A tracer factory that tells what may be cached and reused across its invocations.
 */
public interface ICacheableInvocationDataTracerFactory
{
	public boolean canCacheInvocationData();

	public boolean canCacheTracerInstances();

	public boolean canCacheComponentNames();
}
