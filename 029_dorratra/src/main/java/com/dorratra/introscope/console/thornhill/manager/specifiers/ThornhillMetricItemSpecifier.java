/*
 * Selects metric items by testing each item's agent metric against a metric specifier. The base
 * class first lets through only plain, application and business metric item types, so
 * internalMatchesItem sees items of those three types alone. toString turns the specifier into
 * localized text for display.
 */
package com.dorratra.introscope.console.thornhill.manager.specifiers;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MetricSpecifier;
import com.dorratra.introscope.spec.server.type.ApplicationMetricItemType;
import com.dorratra.introscope.spec.server.type.BusinessMetricItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.workstation.properties.Messages;

import java.util.Arrays;
import java.util.List;

public class ThornhillMetricItemSpecifier extends AThornhillItemSpecifier<ThornhillMetric>
{
	private final IMetricSpecifier fMetricPrefixSpecifier;
	
	/**
	 * Built once and shared by every instance. The leading cast to ItemType fixes the element
	 * type, so the two other constants also fit into the List<ItemType> the base class expects.
	 */
	private final static List<ItemType> kMetricItemTypes = Arrays.asList((ItemType)MetricItemType.kMetricItemType,
																		 ApplicationMetricItemType.kApplicationMetricItemType,
																		 BusinessMetricItemType.kBusinessMetricItemType);
	
	public ThornhillMetricItemSpecifier(MetricSpecifier pMetricPrefixSpecifier)
	{
		super(kMetricItemTypes);
		fMetricPrefixSpecifier = pMetricPrefixSpecifier;
	}

	@Override
	protected boolean internalMatchesItem(ThornhillMetric pItem)
	{
		// Any metric that reaches here has already passed the type filter; the metric specifier
		// alone decides the result.
		return fMetricPrefixSpecifier.matchesAgentMetric(pItem.getAgentMetric());
	}

	@Override
	public String toString()
	{
		// The description is a localized message with the metric specifier's own text filled in.
		return Messages.getString("ThornhillMetricItemSpecifier.MetricsMatching", fMetricPrefixSpecifier.toString());
	}
	
}
