package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

/**
 * Base for the tracer factories that ship with the agent: they are written for the current tracer
 * plugin schema version.
 */
public abstract class ABundledTracerFactory extends ATracerFactory
{
	/**
	 * The tracer plugin schema version that the TracerFactoryLoader loads plugins with.
	 */
	private static final int kTracerFactoryVersion = 1;

	/**
	 * Leaves every parameter-based field unset; see ATracerFactory().
	 */
	public ABundledTracerFactory()
	{
		super();
	}

	public ABundledTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	public int ITracerFactory_getVersion()
	{
		return kTracerFactoryVersion;
	}
}
