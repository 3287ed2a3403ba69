package com.dorratra.introscope.agent.trace;

/**
 * The tracesupport plugin type: built with the agent by the TraceSupportFactoryLoader, it hands
 * out the object that tracers share.
 */
public interface ITraceSupportFactory
{
	/**
	 * @return the version of the tracesupport plugin schema this factory was written for.
	 */
	public int ITraceSupportFactory_getVersion();

	public ITraceSupport getTraceSupportInstance();
}
