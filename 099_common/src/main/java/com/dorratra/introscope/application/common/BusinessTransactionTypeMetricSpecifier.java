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
public final class BusinessTransactionTypeMetricSpecifier
extends ATypeMetricSpecifier
{
	/**
	 * Constructor for use during deserialization.
	 *
	 * @param in
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	public BusinessTransactionTypeMetricSpecifier(
			final ObjectInput in
	)
	throws ClassNotFoundException, IOException
	{
		super(in);
	}

	/**
	 *
	 * Constructor for this BusinessTransactionTypeMetricSpecifier.
	 *
	 * @param specifier The IAgentMetricSpecifier to use for filtering Metrics matching this BusinessTransactionTypeMetricSpecifier.
	 */
	public BusinessTransactionTypeMetricSpecifier(
			final IAgentMetricSpecifier specifier
	)
	{
		super(specifier);
	}

	/** default constructor
	 */
	public BusinessTransactionTypeMetricSpecifier() {
		// Leaves the specifier null until readExternal; matches on a business transaction metric
		// would then throw NullPointerException.
		super();
	}

	/**
	 * @param metric
	 * @return true if this metric's name matches our specifier and its type is BusinessTransaction
	 */
	@Override
	public boolean matches(
			final AgentMetric metric
	)
	{
		// The type test runs first, so the wrapped specifier only sees business transaction
		// metrics and other metrics never reach it.
		if (TypeInquisitor.isBusinessTransaction(metric.getAttributeType()) && getSpecifier().matches(metric))
		{
			return true;
		}
		return false;

	}

}
