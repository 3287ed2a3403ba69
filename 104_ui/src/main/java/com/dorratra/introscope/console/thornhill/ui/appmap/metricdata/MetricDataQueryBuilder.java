/*
 * Turns sets of metric prefixes into server-side metric specifiers and wraps them as
 * MetricDataQuery objects or metric-tree specifiers. Business prefixes become regex specifiers
 * tied to the business agent, with up to ten prefixes in each regex and all regexes ORed together.
 * CE prefixes match metrics under any agent, and each resource prefix matches its ":Resource
 * Summary" metric. Both prepare methods share fQueryRange, fill in a default range when it is
 * null, and store what they build in fMetricDataQuery or fCEMetricDataQuery. Regex failures and
 * other exceptions are reported through the TypeViewerHelper's feedback instead of being thrown.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.metricdata;

import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.metric.RegularExpressionBuilder;
import com.dorratra.introscope.spec.server.AgentMetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.AgentMetricSpecifier;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.beans.application.AppMetricSpecifierFactory;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.BooleanOrMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricpath.MetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.beans.metrictree.BooleanOrMetricTreeItemSpecifier;
import com.dorratra.introscope.util.HistoricalQueryRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A builder class for creating queries for querying metric data
 * 
 *  
 */
public class MetricDataQueryBuilder {
	/**
	 * Null until set; the first prepare call replaces a null range with the default and keeps it,
	 * so later prepare calls reuse that same range.
	 */
	HistoricalQueryRange fQueryRange;
	/**
	 * Agent filter for business data queries, and for every group built by
	 * constructMetricTreeItemSpecifier.
	 */
	AgentName fBusinessAgentName;
	// the set of metric prefixes for business data
	Set<MetricPrefix> fMetricPrefixes;
	// the set of metric prefixes for CE data
	Set<MetricPrefix> fCEMetricPrefixes;
	// the set of metric prefixes for resource data
	Set<MetricPrefix> fResourceMetricPrefixes;

	/**
	 * Used only to report errors through its feedback object, so it must be non-null whenever
	 * building can fail.
	 */
	TypeViewerHelper fTypeViewerHelper;
	/**
	 * Set by prepareMetricDataQuery, or through the setter.
	 */
	MetricDataQuery fMetricDataQuery;
	MetricDataQuery fCEMetricDataQuery;
	/**
	 * Metric name paired with each resource prefix in the external query.
	 */
	private static final String kFrontendSummaryResourceAlertMetricName = ":Resource Summary";

	/**
	 * Leaves every field null. Only the business prefixes and the query range have setters, so the
	 * CE and resource sets stay null after this constructor.
	 */
	public MetricDataQueryBuilder() {
	}

	/**
	 * Keeps references to the given sets as passed. appendMetricPrefixes and removeMetricPrefixes
	 * later change the business set in place.
	 */
	public MetricDataQueryBuilder(AgentName businessAgentName, Set<MetricPrefix> metricPrefixes, Set<MetricPrefix> ceMetricPrefixes,
			Set<MetricPrefix> resourceMetricPrefixes, HistoricalQueryRange queryRange, TypeViewerHelper helper) {
		fBusinessAgentName = businessAgentName;
		fMetricPrefixes = metricPrefixes;
		fCEMetricPrefixes = ceMetricPrefixes;
		fResourceMetricPrefixes = resourceMetricPrefixes;
		fQueryRange = queryRange;
		fTypeViewerHelper = helper;
	}

	/**
	 * Builds the business data query from fMetricPrefixes and fBusinessAgentName and caches it in
	 * fMetricDataQuery.
	 */
	public MetricDataQuery prepareMetricDataQuery() {
		IMetricSpecifier specifier = constructMetricSpecifier();
		boolean isLive = false;
		// Writing the default back into the field means this call and later calls share one range
		// object.
		if (fQueryRange == null) {
			fQueryRange = HistoricalQueryRange.getIntoTheFutureWithLastHistory();
		}

		// end cookie 34 marks a live range
		if (fQueryRange.getEndCookie() == 34) {
			isLive = true;
		}

		fMetricDataQuery = new MetricDataQuery(specifier, fQueryRange);

		// For a range that is not live, the server is asked to aggregate all results over time
		// instead of returning per-slice data.
		if (isLive == false) {
			fMetricDataQuery.setTimeAggregateAllResults(true);
		}
		return fMetricDataQuery;
	}

	/**
	 * Builds the CE and resource query with the same range handling as prepareMetricDataQuery and
	 * caches it in fCEMetricDataQuery.
	 */
	public MetricDataQuery prepareExternalMetricDataQuery() {
		IMetricSpecifier specifier = constructExternalMetricSpecifier();
		boolean isLive = false;

		if (fQueryRange == null) {
			fQueryRange = HistoricalQueryRange.getIntoTheFutureWithLastHistory();
		}

		// end cookie 34 marks a live range
		if (fQueryRange.getEndCookie() == 34) {
			isLive = true;
		}

		fCEMetricDataQuery = new MetricDataQuery(specifier, fQueryRange);

		if (isLive == false) {
			fCEMetricDataQuery.setTimeAggregateAllResults(true);
		}

		return fCEMetricDataQuery;
	}

	/**
	 * Produces one specifier per CE prefix and one per resource prefix, then ORs them together.
	 * Unlike the business query, no batching and no agent restriction apply.
	 */
	private IMetricSpecifier constructExternalMetricSpecifier() {
		IMetricSpecifier specifier;

		List<MetricSpecifier> metricSpecifierList = new ArrayList<MetricSpecifier>();
		try {
			for (MetricPrefix ceMetricPrefix : fCEMetricPrefixes) {
				MetricSpecifier specifier1 = null;
				try {
					// The pattern is "(.*)" plus the prefix path in regex form plus "(.*)", so it
					// matches any metric path that contains that prefix path anywhere, in any
					// domain and under any agent.
					specifier1 = new MetricSpecifier(new MatchAllDomainSpecifier(), new MatchAllAgentNameSpecifierIgnoringDomain(),
							new AgentMetricSpecifier("(.*)" + RegularExpressionBuilder.convertClearTextToRegExp(ceMetricPrefix.getAgentMetricPrefix().getPathURL())
									+ "(.*)"));
				} catch (InvalidRegexException ire) {
					fTypeViewerHelper.getFeedback().error(ire.getMessage());
					if (fTypeViewerHelper.getFeedback().isDebugEnabled()) {
						fTypeViewerHelper.getFeedback().debug(ire);
					}
				}
				metricSpecifierList.add(specifier1);
			}
		}

		catch (Exception e) {
			fTypeViewerHelper.getFeedback().error(e);
		}
		// Add resource data metric prefixes.
		for (MetricPrefix metricPrefix : fResourceMetricPrefixes) {
			MetricSpecifier specifier1 = null;
			try {
				MetricPrefix mp = MetricPrefix.getMetricPrefix(metricPrefix);

				// Converts the prefix with MetricPrefix.getMetricPrefix and names the ":Resource
				// Summary" metric under it.
				specifier1 = new MetricSpecifier(mp, kFrontendSummaryResourceAlertMetricName);
			} catch (Exception ire) {
				fTypeViewerHelper.getFeedback().error(ire.getMessage());
				if (fTypeViewerHelper.getFeedback().isDebugEnabled()) {
					fTypeViewerHelper.getFeedback().debug(ire);
				}
			}
			metricSpecifierList.add(specifier1);
		}

		// Every specifier collected so far is combined into one OR. If both prefix sets are empty,
		// the array is empty.
		specifier = new BooleanOrMetricSpecifier(metricSpecifierList.toArray(new MetricSpecifier[metricSpecifierList.size()]));
		return specifier;
	}

	/**
	 * Groups business prefixes into batches of at most ten, builds one regex for each batch
	 * limited to the business agent, ORs the batches, and wraps the result for application data.
	 */
	private IMetricSpecifier constructMetricSpecifier() {
		IMetricSpecifier specifier;
		List<MetricSpecifier> metricSpecifierList = new ArrayList<MetricSpecifier>();
		// The set is copied into a list so the batching loop can walk it by index. The order
		// therefore follows the set's iteration order.
		List<MetricPrefix> metricPrefixList = new ArrayList<MetricPrefix>(fMetricPrefixes);
		try {
			// The index advances only inside the inner while, so each pass of this loop makes one
			// batch. For example, 23 prefixes give batches of 10, 10 and 3, which means three
			// specifiers.
			for (int metricPrefixIndex = 0; metricPrefixIndex < metricPrefixList.size();) {
				RegularExpressionBuilder regexBuilder = new RegularExpressionBuilder();
				regexBuilder.append("(");
				int prefixesInRegExCount = 0;
				while (metricPrefixIndex < metricPrefixList.size() && prefixesInRegExCount < 10) // max
																									// numbers
																									// of
																									// URLs
																									// combined
																									// in
																									// one
																									// RegExp
																									// is
																									// 10
				{
					AgentMetricPrefix metricPrefix = metricPrefixList.get(metricPrefixIndex).getAgentMetricPrefix();
					// add "|" separator before every prefix except the first
					if (prefixesInRegExCount > 0) {
						regexBuilder.append("|");
					}
					regexBuilder.append("(");
					regexBuilder.append(RegularExpressionBuilder.convertClearTextToRegExp(metricPrefix.getPathURL()));
					// Each prefix must be followed by ':' or '|' and then anything. Two prefixes A
					// and B give "((A[:|](.*))|(B[:|](.*)))" before the attribute suffix is added.
					regexBuilder.append("[:|](.*)");
					regexBuilder.append(")");
					prefixesInRegExCount++;
					metricPrefixIndex++;
				}
				regexBuilder.append(")");
				// Appends ':' and the match-any pattern after the closing group.
				regexBuilder = this.appendMetricAttributes(regexBuilder);
				MetricSpecifier specifier1 = null;
				try {
					// Matches in every domain, but only for the business agent, ignoring its
					// domain part.
					specifier1 = new MetricSpecifier(new MatchAllDomainSpecifier(), AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(fBusinessAgentName),
							new AgentMetricSpecifier(regexBuilder.toString()));
				} catch (InvalidRegexException ire) {
					fTypeViewerHelper.getFeedback().error(ire.getMessage());
					if (fTypeViewerHelper.getFeedback().isDebugEnabled()) {
						fTypeViewerHelper.getFeedback().debug(ire);
					}
				}
				metricSpecifierList.add(specifier1);
			}
		} catch (Exception e) {
			fTypeViewerHelper.getFeedback().error(e);
		}

		specifier = new BooleanOrMetricSpecifier(metricSpecifierList.toArray(new MetricSpecifier[metricSpecifierList.size()]));
		// The OR specifier is handed to AppMetricSpecifierFactory.forMetricSpecifier, and the
		// wrapped result is what the query uses.
		specifier = AppMetricSpecifierFactory.forMetricSpecifier(specifier);
		return specifier;
	}

	/**
	 * Builds a metric-tree specifier for the CE prefixes: the prefixes are grouped by their own
	 * agent, and each group is split into regexes of at most ten prefixes.
	 */
	public IMetricTreeItemSpecifier constructCEMetricTreeItemSpecifier() {
		List<IMetricTreeItemSpecifier> metricSpecifierList = new ArrayList<IMetricTreeItemSpecifier>();

		// construct a map of list of metric prefixes that shall be searched
		// from each agent
		Map<AgentName, List<AgentMetricPrefix>> metricPrefixMap = new HashMap<AgentName, List<AgentMetricPrefix>>();
		try {
			// Prefixes are grouped into a HashMap from agent name to prefix list, so the order of
			// agents in the result is not fixed.
			for (MetricPrefix prefix : fCEMetricPrefixes) {
				List<AgentMetricPrefix> metricPrefixList = metricPrefixMap.get(prefix.getAgentName());
				if (metricPrefixList == null) {
					metricPrefixList = new ArrayList<AgentMetricPrefix>();
				}
				metricPrefixList.add(prefix.getAgentMetricPrefix());
				// The put is needed only when the list was just created, but putting it every time
				// is harmless because the same list is stored again.
				metricPrefixMap.put(prefix.getAgentName(), metricPrefixList);
			}

			for (AgentName agent : metricPrefixMap.keySet()) {
				List<AgentMetricPrefix> metricPrefixList = metricPrefixMap.get(agent);
				// Same batching as the data query. A group of 12 prefixes for one agent gives two
				// specifiers, with 10 and 2 prefixes.
				for (int metricPrefixIndex = 0; metricPrefixIndex < metricPrefixList.size();) {
					RegularExpressionBuilder regexBuilder = new RegularExpressionBuilder();
					regexBuilder.append("(");
					int prefixesInRegExCount = 0;
					while (metricPrefixIndex < metricPrefixList.size() && prefixesInRegExCount < 10) // max
																										// numbers
																										// of
																										// URLs
																										// combined
																										// in
																										// one
																										// RegExp
																										// is
																										// 10
					{
						AgentMetricPrefix metricPrefix = metricPrefixList.get(metricPrefixIndex);
						// add "|" separator before every prefix except the
						// first
						if (prefixesInRegExCount > 0) {
							regexBuilder.append("|");
						}
						regexBuilder.append("(");
						regexBuilder.append(RegularExpressionBuilder.convertClearTextToRegExp(metricPrefix.getPathURL()));
						// Unlike the data-query regex, no "[:|](.*)" follows the prefix. The regex
						// is matched against prefix paths, not full metric paths.
						regexBuilder.append(")");
						prefixesInRegExCount++;
						metricPrefixIndex++;
					}
					regexBuilder.append(")");

					MetricPrefixSpecifier specifier = null;
					try {
						// Each batch is limited to the agent it was grouped under, across all
						// domains.
						specifier = new MetricPrefixSpecifier(new MatchAllDomainSpecifier(), AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(agent),
								new AgentMetricPrefixSpecifier(regexBuilder.toString()));
					} catch (InvalidRegexException ire) {
						fTypeViewerHelper.getFeedback().error(ire.getMessage());
						if (fTypeViewerHelper.getFeedback().isDebugEnabled()) {
							fTypeViewerHelper.getFeedback().debug(ire);
						}
					}
					metricSpecifierList.add(specifier);
				}
			} // end for
		} // end try
		catch (Exception e) {
			fTypeViewerHelper.getFeedback().error(e);
		}

		return new BooleanOrMetricTreeItemSpecifier(metricSpecifierList.toArray(new IMetricTreeItemSpecifier[metricSpecifierList.size()]));
	}

	/**
	 * Builds a tree specifier for the business prefixes. They are grouped and batched per agent
	 * just as in constructCEMetricTreeItemSpecifier, but every batch is limited to
	 * fBusinessAgentName.
	 */
	public IMetricTreeItemSpecifier constructMetricTreeItemSpecifier() {
		List<IMetricTreeItemSpecifier> metricSpecifierList = new ArrayList<IMetricTreeItemSpecifier>();

		// construct a map of list of metric prefixes that shall be searched
		// from each agent
		Map<AgentName, List<AgentMetricPrefix>> metricPrefixMap = new HashMap<AgentName, List<AgentMetricPrefix>>();// agent
																													// name
																													// ->
																													// metric
																													// prefix
																													// list
		try {
			// map metric prefixes to agents
			for (MetricPrefix prefix : fMetricPrefixes) {
				List<AgentMetricPrefix> metricPrefixList = metricPrefixMap.get(prefix.getAgentName());
				if (metricPrefixList == null) {
					metricPrefixList = new ArrayList<AgentMetricPrefix>();
				}
				metricPrefixList.add(prefix.getAgentMetricPrefix());
				metricPrefixMap.put(prefix.getAgentName(), metricPrefixList);
			} // end for

			for (AgentName agent : metricPrefixMap.keySet()) {
				List<AgentMetricPrefix> metricPrefixList = metricPrefixMap.get(agent);
				// construct one MetricSpecifier for every 10 metric prefixes of
				// each agent
				for (int metricPrefixIndex = 0; metricPrefixIndex < metricPrefixList.size();) {
					RegularExpressionBuilder regexBuilder = new RegularExpressionBuilder();
					regexBuilder.append("(");
					int prefixesInRegExCount = 0;
					while (metricPrefixIndex < metricPrefixList.size() && prefixesInRegExCount < 10) // max
																										// numbers
																										// of
																										// URLs
																										// combined
																										// in
																										// one
																										// RegExp
																										// is
																										// 10
					{
						AgentMetricPrefix metricPrefix = metricPrefixList.get(metricPrefixIndex);
						// add "|" separator before every prefix except the
						// first
						if (prefixesInRegExCount > 0) {
							regexBuilder.append("|");
						}
						regexBuilder.append("(");
						regexBuilder.append(RegularExpressionBuilder.convertClearTextToRegExp(metricPrefix.getPathURL()));
						regexBuilder.append(")");
						prefixesInRegExCount++;
						metricPrefixIndex++;
					}
					regexBuilder.append(")");

					MetricPrefixSpecifier specifier = null;
					try {
						// The grouping by agent only decides which prefixes share a regex, because
						// prefixes of different agents never share a batch. The agent filter is
						// always the business agent.
						specifier = new MetricPrefixSpecifier(new MatchAllDomainSpecifier(), AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(fBusinessAgentName),
								new AgentMetricPrefixSpecifier(regexBuilder.toString()));
					} catch (InvalidRegexException ire) {
						fTypeViewerHelper.getFeedback().error(ire.getMessage());
						if (fTypeViewerHelper.getFeedback().isDebugEnabled()) {
							fTypeViewerHelper.getFeedback().debug(ire);
						}
					}
					metricSpecifierList.add(specifier);
				} // end for
			} // end for
		} // end try
		catch (Exception e) {
			fTypeViewerHelper.getFeedback().error(e);
		}

		return new BooleanOrMetricTreeItemSpecifier(metricSpecifierList.toArray(new IMetricTreeItemSpecifier[metricSpecifierList.size()]));
	}

	/**
	 * Returns the same builder it was given, after appending to it, so the call can be chained or
	 * reassigned.
	 */
	private RegularExpressionBuilder appendMetricAttributes(RegularExpressionBuilder regexBuilder) {
		regexBuilder.append(":");
		regexBuilder.append(RegularExpressionBuilder.getMatchAny());
		return regexBuilder;
	}

	public HistoricalQueryRange getQueryRange() {
		return fQueryRange;
	}

	public void setQueryRange(HistoricalQueryRange queryRange) {
		this.fQueryRange = queryRange;
	}

	public Set<MetricPrefix> getMetricPrefixes() {
		return fMetricPrefixes;
	}

	public void setMetricPrefixes(Set<MetricPrefix> metricPrefixes) {
		this.fMetricPrefixes = metricPrefixes;
	}

	/**
	 * Creates the set when it is missing, then adds the given prefixes to it in place, under the
	 * object's monitor.
	 */
	public void appendMetricPrefixes(Set<MetricPrefix> metricPrefixes) {
		if (fMetricPrefixes == null) {
			fMetricPrefixes = new HashSet<MetricPrefix>();
		}

		synchronized (this) {
			fMetricPrefixes.addAll(metricPrefixes);
		}
	}

	/**
	 * Does nothing when no set exists yet.
	 */
	public void removeMetricPrefixes(Set<MetricPrefix> metricPrefixes) {
		synchronized (this) {
			if (fMetricPrefixes != null) {
				fMetricPrefixes.removeAll(metricPrefixes);
			}
		}
	}

	public MetricDataQuery getMetricDataQuery() {
		return fMetricDataQuery;
	}

	public void setMetricDataQuery(MetricDataQuery metricDataQuery) {
		this.fMetricDataQuery = metricDataQuery;
	}

	public MetricDataQuery getCEMetricDataQuery() {
		return fCEMetricDataQuery;
	}

	public void setCEMetricDataQuery(MetricDataQuery metricDataQuery) {
		this.fCEMetricDataQuery = metricDataQuery;
	}

}
