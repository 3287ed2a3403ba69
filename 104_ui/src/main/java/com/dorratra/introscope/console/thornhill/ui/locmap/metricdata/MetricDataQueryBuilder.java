/*
 * Builds metric data queries and metric prefix specifiers for the map without running them. Each
 * query pairs a specifier, made of a domain matcher, an agent name matcher and a metric path
 * matcher, with a HistoricalQueryRange. The overloads without a range supply a default one. Every
 * method catches its name or regex exceptions, logs them and returns null, so callers must be
 * ready for a null result. The built queries are meant to be passed to an executor such as
 * MetricDataQueryExecutor.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.metricdata;

import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.locmap.resourcemetric.ResourceMetricManager;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.metric.RegularExpressionBuilder;
import com.dorratra.introscope.spec.server.AgentMetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IMetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.BooleanOrMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAgentMetricPrefixChildrenMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactAgentNameSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricpath.MetricPrefixSpecifier;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.HashSet;
import java.util.Set;

/**
 * Helper class to create queries that retrieve metrics through MetricDataManager calls.
 */
public class MetricDataQueryBuilder {
	private final TypeViewerHelper fHelper;
	private final IModuleFeedbackChannel fLog;

	public MetricDataQueryBuilder(TypeViewerHelper helper) {
		fHelper = helper;
		fLog = fHelper.getFeedback();
	}

	public MetricDataQuery createMetricDataQuery(String hostName) {
		// Uses the range from HistoricalQueryRange.getNowIntoTheFuture().
		return createMetricDataQuery(hostName, HistoricalQueryRange.getNowIntoTheFuture());
	}
	
	public MetricDataQuery createMetricDataQuery(String hostName, HistoricalQueryRange queryRange) {
		try {
			// Matches any domain and finds agents by host name regardless of domain, then takes
			// the children of a prefix read from the message bundle rather than a literal path.
			IMetricSpecifier specifier = new MetricSpecifier(
					new MatchAllDomainSpecifier(),
					AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(true, hostName),
					new MatchAgentMetricPrefixChildrenMetricSpecifier(
							AgentMetricPrefix.getAgentMetricPrefix(Messages.getString("LocMap.MetricDataQueryBuilder.LocMapMetricPrefix")), true));
			
			MetricDataQuery mdq =  new MetricDataQuery(specifier, queryRange);
		
			return mdq;
			
		} catch (InvalidRegexException e) {
			// Regex and name errors are logged only at debug level, so a null return from here
			// leaves little trace at default logging.
			fLog.debug(Messages.getString("LocMap.MetricDataQueryBuilder.InvalidRegex"), e);
		} catch (BadlyFormedNameException e) {
			fLog.debug(Messages.getString("LocMap.MetricDataQueryBuilder.BadlyFormedName"), e);
		}
		
		return null;
	}
	
	public MetricDataQuery createResourceMetricQuery(AgentName agentName, HistoricalQueryRange queryRange) {
		if (fLog.isDebugEnabled()) {
			fLog.debug(String.format("Query Resource Metrics for: %s", agentName));
		}
		
		try {
			// A fixed resource prefix; unlike the host query, this one is limited to the agent's
			// own domain and its exact agent name.
			AgentMetricPrefix amp = AgentMetricPrefix.getAgentMetricPrefix("Agent Stats|Resources"); 
			IMetricSpecifier specifier = new MetricSpecifier(
					new MatchExactDomainSpecifier(agentName.getDomain()),
					new MatchExactAgentNameSpecifier(agentName),
					new MatchAgentMetricPrefixChildrenMetricSpecifier(amp, false));
			
			MetricDataQuery mdq =  new MetricDataQuery(specifier, queryRange);
		
			return mdq;
							
		} catch (BadlyFormedNameException e) {
			// Logged at info level, unlike the debug level used by the host and prefix queries.
			fLog.info(Messages.getString("LocMap.MetricDataQueryBuilder.BadlyFormedName"), e);
		}
		
		return null;
	}
	
	public MetricDataQuery createResourceAlertMetricQuery(AgentName agentName, HistoricalQueryRange queryRange) {
		if (fLog.isDebugEnabled()) {
			fLog.debug(String.format("Query Resource Alert Metrics for: %s", agentName));
		}
		
		try {		
			// Holds one specifier per alert metric name, which are then combined with OR.
			Set<MetricSpecifier> metricSpecifiers = new HashSet<MetricSpecifier>(); 
			
			// Builds the agent's alert path under the virtual custom-metric agent. For an agent
			// with host h, process p and name a, the result is "SuperDomain|Custom Metric Host
			// (Virtual)|Custom Metric Process (Virtual)|Custom Metric Agent
			// (Virtual)|Alerts|Triage Map Configurations|By Agent|h|p|a".
			MetricPrefix metricPrefix = MetricPrefix.getMetricPrefix(new StringBuilder()
					.append("SuperDomain").append("|")
					.append("Custom Metric Host (Virtual)").append("|")
					.append("Custom Metric Process (Virtual)").append("|")
					.append("Custom Metric Agent (Virtual)").append("|")
					.append("Alerts").append("|")
					.append("Triage Map Configurations").append("|")
					.append("By Agent").append("|")
					.append(agentName.getHost()).append("|")
					.append(agentName.getProcess()).append("|")
					.append(agentName.getAgentName()).toString());
			
			// Each name is run through convertClearTextToRegExp before becoming the metric-name
			// pattern. A failure on one name is logged and that name is skipped, so the others
			// still make it into the query.
			for (String resourceAlertMetric : ResourceMetricManager.kResourceAlertMetrics) {
				MetricSpecifier specifier = null;

				try {
					specifier = new MetricSpecifier(metricPrefix, RegularExpressionBuilder.convertClearTextToRegExp(resourceAlertMetric));
					metricSpecifiers.add(specifier);
					
				} catch (Exception e) {
					fLog.error(e.getMessage());
				} 
			}
			
			// match any of the resource alert metrics
			IMetricSpecifier specifier = new BooleanOrMetricSpecifier(metricSpecifiers.toArray(new MetricSpecifier[metricSpecifiers.size()]));
			
			// If every name failed, the OR specifier is built from an empty array.
			MetricDataQuery mdq =  new MetricDataQuery(specifier, queryRange);
		
			return mdq;
							
		} catch (BadlyFormedNameException e) {
			fLog.info(Messages.getString("LocMap.MetricDataQueryBuilder.BadlyFormedName"), e);
		}
		
		return null;
	}
	
	public MetricDataQuery createMetricPrefixQuery(String metricPrefix) {
		return createMetricPrefixQuery(metricPrefix, HistoricalQueryRange.getNowIntoTheFuture());
	}
	
	/**
	 * Differs from createMetricPrefixQuery(String) only in its range, which comes from
	 * getIntoTheFutureWithLastHistory().
	 */
	public MetricDataQuery createMetricPrefixAttributeQuery(String metricPrefix) {
		return createMetricPrefixQuery(metricPrefix, HistoricalQueryRange.getIntoTheFutureWithLastHistory());
	}

	public MetricDataQuery createMetricPrefixQuery(String metricPrefix, HistoricalQueryRange queryRange) {
		if (fLog.isDebugEnabled()) {
			fLog.debug(String.format("Query for: %s", metricPrefix));
		}
		
		try {
			// The whole string is parsed into a prefix, and the domain and agent for the exact
			// matchers come from it; if the string does not parse, the result is null.
			MetricPrefix mp = MetricPrefix.getMetricPrefix(metricPrefix);
			IMetricSpecifier specifier = new MetricSpecifier(
					new MatchExactDomainSpecifier(mp.getAgentName().getDomain()),
					new MatchExactAgentNameSpecifier(mp.getAgentName()),
					new MatchAgentMetricPrefixChildrenMetricSpecifier(mp.getAgentMetricPrefix(), false)
					);
			
			MetricDataQuery mdq =  new MetricDataQuery(specifier, queryRange);
		
			return mdq;
		} catch (BadlyFormedNameException e) {
			fLog.debug(Messages.getString("LocMap.MetricDataQueryBuilder.BadlyFormedName"), e);
		}
		
		return null;
		
	}
	
	/**
	 * Returns a prefix specifier, not a query; it matches agents by host across all domains under
	 * a path read from the message bundle.
	 */
	public IMetricPrefixSpecifier createMetricPrefixSpecifier(String hostName) {
		try {
			IMetricPrefixSpecifier specifier = new MetricPrefixSpecifier(
															new MatchAllDomainSpecifier(), 
															AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(true, hostName),
															new AgentMetricPrefixSpecifier(Messages.getString("MetricDataQueryBuilder.MetricPathPrefixMetricPathPrefix"))
			);
			
			return specifier;
			
		} catch (InvalidRegexException e) {
			fLog.debug(Messages.getString("LocMap.MetricDataQueryBuilder.InvalidRegex"), e);
		}
		
		return null;
	}
	
	/**
	 * Like the host variant, but selects agents by the given agent name, ignoring its domain, and
	 * uses a different path key from the message bundle.
	 */
	public IMetricPrefixSpecifier createMetricPrefixSpecifier(AgentName agentName) {
		try {
			IMetricPrefixSpecifier specifier = new MetricPrefixSpecifier(
															new MatchAllDomainSpecifier(),
															AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(agentName),
															new AgentMetricPrefixSpecifier(Messages.getString("MetricDataQueryBuilder.MetricPathPrefixFrontendsOnly")));
			
			return specifier;
			
		} catch (InvalidRegexException e) {
			fLog.debug(Messages.getString("LocMap.MetricDataQueryBuilder.InvalidRegex"), e);
		}
		
		return null;
	}
	
}
