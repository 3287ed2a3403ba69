package com.dorratra.introscope.application.common;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier;

import java.io.IOException;
import java.io.ObjectInput;

/**
 * @internalapi
 * @exclude
 */
public final class BackendTypeMetricSpecifier
extends ATypeMetricSpecifier
{
	/**
	 * Constructor for use during deserialization.
	 *
	 * @param in
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	public BackendTypeMetricSpecifier(
			final ObjectInput in
	)
	throws ClassNotFoundException, IOException
	{
		super(in);
	}

	/**
	 *
	 * Constructor for this BackendTypeMetricSpecifier.
	 *
	 * @param specifier The IAgentMetricSpecifier to use for filtering Metrics matching this BackendTypeMetricSpecifier.
	 */
	public BackendTypeMetricSpecifier(
			final IAgentMetricSpecifier specifier
	)
	{
		super(specifier);
	}

	/**
	 * default constructor
	 */
	public BackendTypeMetricSpecifier()
	{
		// Leaves the specifier null until readExternal; matches on a backend metric would then
		// throw NullPointerException.
		super();
	}


	/**
	 * @param metric
	 * @return true if this metrics name matches our specifier and its type is Backend
	 */
	@Override
	public boolean matches(
			final AgentMetric metric
	)
	{
		// The type test runs first, so the wrapped specifier only ever sees backend metrics and
		// other metrics are rejected without touching it.
		if (TypeInquisitor.isBackend(metric.getAttributeType()) && getSpecifier().matches(metric))
		{
			return true;
		}
		return false;
	}

}
