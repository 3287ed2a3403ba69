/*
 * Accepts an agent metric only when its attribute type is frontend and the wrapped specifier also
 * matches it. The wrapped specifier is held by the base class and is set either by a constructor
 * or by deserialization. The type check always runs first. Only then does the code test the
 * specifier's concrete class against eight known types in turn, cast it to the first one that fits
 * and call its matches, with a plain interface call as the last branch.
 */
package com.dorratra.introscope.application.common;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.server.AgentMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.AnyNumericalAgentMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.AttributeTypeMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.ExcludeDontAggregate;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAgentMetricNameSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAgentMetricPrefixChildrenMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllAgentMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactAgentMetricSpecifier;

import java.io.IOException;
import java.io.ObjectInput;

/**
 * @internalapi
 * @exclude
 */
public final class FrontendTypeMetricSpecifier
extends ATypeMetricSpecifier
{
	/**
	 * Constructor for use during deserialization.
	 *
	 * @param in
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	public FrontendTypeMetricSpecifier(
			final ObjectInput in
	)
	throws ClassNotFoundException, IOException
	{
		// Reads the wrapped specifier as the next object in the stream, which is where
		// writeExternal places it.
		super(in);
	}

	/**
	 *
	 * Constructor for this FrontendTypeMetricSpecifier.
	 *
	 * @param specifier The IAgentMetricSpecifier to use for filtering Metrics matching this FrontendTypeMetricSpecifier.
	 */
	public FrontendTypeMetricSpecifier(
			final IAgentMetricSpecifier specifier
	)
	{
		// The base class keeps this specifier, and every later match is delegated to it.
		super(specifier);
	}

	/**
	 * default constructor
	 */
	public FrontendTypeMetricSpecifier()
	{
		// Leaves the specifier unset until readExternal restores it.
		super();
	}


	/**
	 * @param metric
	 * @return Flag indicating whether the provided metric matches the provided specifier.
	 */
	@Override
	public boolean matches(
			final AgentMetric metric
	)
	{
		// For example, a backend metric returns false here without the specifier ever being
		// consulted.
		if (!TypeInquisitor.isFrontend(metric.getAttributeType()))
		{
			return false;
		}

		// Fetched once, so every instanceof test and the final call use the same specifier.
		final IAgentMetricSpecifier fMetricSpecifier = getSpecifier();

		// The tests run in this order and the first class that fits wins, so a specifier that is
		// an instance of several listed classes takes the earliest branch.
		if (fMetricSpecifier instanceof AgentMetricSpecifier)
		{
			return ((AgentMetricSpecifier)fMetricSpecifier).matches(metric);
		}
		else if (fMetricSpecifier instanceof AnyNumericalAgentMetricSpecifier)
		{
			return ((AnyNumericalAgentMetricSpecifier)fMetricSpecifier).matches(metric);
		}
		else if (fMetricSpecifier instanceof AttributeTypeMetricSpecifier)
		{
			return ((AttributeTypeMetricSpecifier)fMetricSpecifier).matches(metric);
		}
		else if (fMetricSpecifier instanceof MatchAgentMetricNameSpecifier)
		{
			return ((MatchAgentMetricNameSpecifier)fMetricSpecifier).matches(metric);
		}
		else if (fMetricSpecifier instanceof MatchAgentMetricPrefixChildrenMetricSpecifier)
		{
			return ((MatchAgentMetricPrefixChildrenMetricSpecifier)fMetricSpecifier).matches(metric);
		}
		else if (fMetricSpecifier instanceof MatchAllAgentMetricSpecifier)
		{
			return ((MatchAllAgentMetricSpecifier)fMetricSpecifier).matches(metric);
		}
		else if (fMetricSpecifier instanceof MatchExactAgentMetricSpecifier)
		{
			return ((MatchExactAgentMetricSpecifier)fMetricSpecifier).matches(metric);
		}
		else if (fMetricSpecifier instanceof ExcludeDontAggregate)
		{
			return ((ExcludeDontAggregate)fMetricSpecifier).matches(metric);
		}
		else
		{
			// Any specifier type not listed above is called through the interface.
			return fMetricSpecifier.matches(metric);
		}
	}
}
