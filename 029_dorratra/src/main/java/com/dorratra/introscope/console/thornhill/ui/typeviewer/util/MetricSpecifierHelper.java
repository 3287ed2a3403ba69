/*
 * Turns metrics into server-side metric specifiers. A single agent metric becomes an exact match
 * on the full metric, except for attribute type 15, which becomes a name match. An array of
 * metrics becomes an OR of the specifiers built one by one.
 */
package com.dorratra.introscope.console.thornhill.ui.typeviewer.util;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.BooleanOrMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchMetricNameSpecifier;

public class MetricSpecifierHelper {
	
	public static IMetricSpecifier getMetricSpecifier(AgentName agentName, AgentMetric agentMetric) {
		// Attribute type 15 gets a specifier built from the agent name, the metric prefix and the
		// attribute name instead of an exact match on the whole metric.
		if (agentMetric.getAttributeType() == 15) {
			return new MatchMetricNameSpecifier(agentName, agentMetric
					.getAgentMetricPrefix(), agentMetric
					.getAttributeName());
		}
		Metric metric = Metric.getMetric(agentName, agentMetric);
		return new MatchExactMetricSpecifier(metric);		
	}
	
	public static IMetricSpecifier getMetricSpecifier(Metric[] metrics) {
		// An empty array yields an OR with no members, while a null array throws on its length.
		IMetricSpecifier[] specs = new IMetricSpecifier[metrics.length];
		for (int i = 0; i < metrics.length; i++) {
			specs[i] = getMetricSpecifier(metrics[i].getAgentName(), metrics[i].getAgentMetric());
		}
		return new BooleanOrMetricSpecifier(specs);
	}
}
