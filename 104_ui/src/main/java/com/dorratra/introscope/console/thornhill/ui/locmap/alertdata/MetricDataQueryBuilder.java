/*
 * Turns metric prefixes into server query specifications for alert data. The constructor keeps the
 * selected prefixes and a time range. The two all-prefix methods read them and turn each prefix
 * into a specifier that matches its exact domain, its exact agent and the children of its agent
 * metric prefix. They then OR the specifiers together, once as a data query bound to the range and
 * once as a tree item specifier. The resource alert query uses only its own arguments.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.alertdata;

import com.dorratra.introscope.console.thornhill.ui.locmap.resourcemetric.ResourceMetricManager;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.BooleanOrMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAgentMetricPrefixChildrenMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactAgentNameSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metrictree.BooleanOrMetricTreeItemSpecifier;
import com.dorratra.introscope.util.HistoricalQueryRange;

import java.util.HashSet;
import java.util.Set;

public class MetricDataQueryBuilder {
	
	/**
	 * Both fields are set once in the constructor and read by the all-prefix methods. The set
	 * reference is kept as passed, so changes the caller makes to it later show up in later
	 * queries.
	 */
	private Set<MetricPrefix> fMetricPrefixes;
	private HistoricalQueryRange fQueryRange;

	public MetricDataQueryBuilder(AgentName jtuiRef, Set<MetricPrefix> selectedPrefixes,
			HistoricalQueryRange range, TypeViewerHelper fTypeViewerHelper) {
		fMetricPrefixes = selectedPrefixes;
		fQueryRange = range;
	}

	/**
	 * Delegates to the all-prefix query, so both public entry points build the same query from the
	 * same stored state.
	 */
	public MetricDataQuery prepareMetricDataQuery() {
		return createMetricPrefixQueryForAllPrefixes();
	}
	
	public MetricDataQuery createMetricPrefixQueryForAllPrefixes() {

		int i = 0;
		// The array is sized to the set and filled by a running index, one slot per prefix. With
		// two prefixes, i goes 0 then 1 and both slots are set. An empty set gives a zero-length
		// array, so the OR has no operands.
		IMetricSpecifier[] metricSpecifiers = new IMetricSpecifier[fMetricPrefixes.size()];
		// create specifiers for each Metric Prefix
		for (MetricPrefix prefix : fMetricPrefixes) {
			MetricPrefix mp = com.dorratra.introscope.spec.metric.MetricPrefix.getMetricPrefix(prefix);
			// The three parts narrow the match step by step: first the agent's domain, then the
			// agent itself, then the metrics under the agent metric prefix.
			IMetricSpecifier specifier = new MetricSpecifier(new MatchExactDomainSpecifier(mp.getAgentName()
					.getDomain()), new MatchExactAgentNameSpecifier(mp
					.getAgentName()),
					new MatchAgentMetricPrefixChildrenMetricSpecifier(mp
							.getAgentMetricPrefix(), false));
			metricSpecifiers[i] = specifier;
			i++;
		}

		// OR-ing means a metric is included when it matches the specifier of any one prefix.
		BooleanOrMetricSpecifier allItemsSpecifier = new BooleanOrMetricSpecifier(metricSpecifiers);

		return new MetricDataQuery(allItemsSpecifier, fQueryRange);
	}
	
	/**
	 * Independent of the stored prefixes and range: the agent and the range both come from the
	 * arguments.
	 */
	public MetricDataQuery createResourceAlertMetricQuery(AgentName agentName, HistoricalQueryRange queryRange) throws BadlyFormedNameException {
		Set<MetricSpecifier> metricSpecifiers = new HashSet<MetricSpecifier>();
		// The agent's host, process and agent name are appended to a fixed path with "|"
		// separators. Host h1, process p1 and agent a1 give a prefix ending in "By
		// Agent|h1|p1|a1". BadlyFormedNameException is declared and passed on to the caller.
		MetricPrefix metricPrefix = MetricPrefix.getMetricPrefix("SuperDomain|Custom Metric Host (Virtual)|Custom Metric Process (Virtual)|Custom Metric Agent (Virtual)|Alerts|Triage Map Configurations|By Agent|"
					+ agentName.getHost() + "|" + agentName.getProcess() + "|" + agentName.getAgentName());
		// One specifier is made per name in the resource alert metric list, each naming that
		// metric directly under the built prefix. Because they are collected in a HashSet, the
		// operand order of the OR follows hash order rather than list order.
		for (String resourceAlertMetric : ResourceMetricManager.kResourceAlertMetrics) {
			MetricSpecifier specifier = null;
			specifier = new MetricSpecifier(metricPrefix,resourceAlertMetric);
			metricSpecifiers.add(specifier);
		}
		IMetricSpecifier specifier = new BooleanOrMetricSpecifier(metricSpecifiers.toArray(new MetricSpecifier[metricSpecifiers.size()]));
		return new MetricDataQuery(specifier, queryRange);
	}

	/**
	 * Uses the same per-prefix matching as the data query, but is returned as a tree item
	 * specifier that carries no time range.
	 */
	public IMetricTreeItemSpecifier createTreeItemSpecifierForAllPrefixes() {
		int i = 0;
		IMetricTreeItemSpecifier[] metricSpecifiers = new IMetricTreeItemSpecifier[fMetricPrefixes.size()];
		// create specifiers for each Metric Prefix
		for (MetricPrefix prefix : fMetricPrefixes) {
			MetricPrefix mp = com.dorratra.introscope.spec.metric.MetricPrefix.getMetricPrefix(prefix);
			metricSpecifiers[i] = new MetricSpecifier(new MatchExactDomainSpecifier(mp.getAgentName()
							.getDomain()), new MatchExactAgentNameSpecifier(mp
							.getAgentName()),
							new MatchAgentMetricPrefixChildrenMetricSpecifier(mp
									.getAgentMetricPrefix(), false));
			i++;
		}

		return new BooleanOrMetricTreeItemSpecifier(metricSpecifiers);
	}	

}
