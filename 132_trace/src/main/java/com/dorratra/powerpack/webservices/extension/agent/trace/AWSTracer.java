package com.dorratra.powerpack.webservices.extension.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.powerpack.sysview.httptracer.WSMUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

/**
 * Base of the web services tracers that are their own tracer: it refreshes the web services log
 * levels when made, is never reentrant and never shut off. The subclasses do their work at
 * start or finish.
 */
public abstract class AWSTracer extends ASingleInstanceTracerFactory
{
	protected final IModuleFeedbackChannel logger;

	public AWSTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
		WSMUtils.refreshLogLevels();
		logger = WSMUtils.getLogger();
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return calculateReentrancyLevel(ReentrancyLevel.kNone);
	}

	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}
}
