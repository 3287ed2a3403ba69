/*
 * The server's stand-in: the metric tree manager of the server (not in this repo), which gives consoles the
 * agents' resources and metrics. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.api.IMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.beans.metricpath.MetricPathNotification;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.ESEMetricReportingStateEnumeration;
import com.dorratra.introscope.spec.server.descriptor.ESEResourceIntrinsics;
import com.dorratra.introscope.spec.server.descriptor.ESEResourceReportingStateEnumeration;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.introscope.spec.server.descriptor.MetricIntrinsics;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.ongoingquery.IQueryMatch;
import com.dorratra.isengard.postoffice.PostOffice;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tree of each agent of the store: a resource for each path that its metrics lie under (the root included) and
 * the metrics; a query gets the items its specifier matches (IMetricTreeManager.executeSyncTreeQuery,
 * executeAsyncTreeQuery): answered through {@link PartialService}.
 */
final class MetricTreeService {

	private final PostOffice fPostOffice;
	private final SessionManagerService fSessions;
	private final AgentDataStore fStore;
	private final PrintStream fOut;

	MetricTreeService(PostOffice po, SessionManagerService sessions, AgentDataStore store, PrintStream out) {
		fOut = out;
		fPostOffice = po;
		fSessions = sessions;
		fStore = store;
	}

	IAgentMetricTreeItem[] executeSyncTreeQuery(SessionToken token, IMetricTreeItemSpecifier specifier, long startTimeMs,
			long endTimeMs) throws IllegalSessionException {
		fSessions.getSession(token);
		List<IAgentMetricTreeItem> matching = new ArrayList<IAgentMetricTreeItem>();
		for (String fullAgentName : fStore.getAgentNames()) {
			AgentName agent;
			try {
				agent = AgentService.getAgentName(fullAgentName);
			} catch (BadlyFormedNameException e) {
				continue;
			}
			if (!specifier.matchesAgentName(agent)) {
				continue;
			}
			Map<AgentMetricPrefix, IAgentMetricTreeItem> items = new LinkedHashMap<AgentMetricPrefix, IAgentMetricTreeItem>();
			List<IAgentMetricTreeItem> metrics = new ArrayList<IAgentMetricTreeItem>();
			for (AgentMetric metric : fStore.getAgentMetrics(fullAgentName)) {
				for (AgentMetricPrefix path = metric.getAgentMetricPrefix(); path != null && !items.containsKey(path); path = path.getParentPrefix()) {
					items.put(path, new ESEResourceIntrinsics(agent, path, ESEResourceReportingStateEnumeration.kExistsState, false,
							true, true));
				}
				metrics.add(new MetricIntrinsics(agent, metric, ESEMetricReportingStateEnumeration.kHasDataState, false));
			}
			List<IAgentMetricTreeItem> all = new ArrayList<IAgentMetricTreeItem>(items.values());
			all.addAll(metrics);
			for (IAgentMetricTreeItem item : all) {
				if (specifier.matchesItem(item)) {
					matching.add(item);
				}
			}
		}
		return matching.toArray(new IAgentMetricTreeItem[0]);
	}

	/**
	 * Tells the notification the matching items, then initialMatchesFinished().
	 */
	void executeAsyncTreeQuery(SessionToken token, IMetricTreeItemSpecifier specifier, long startTimeMs, long endTimeMs,
			MetricPathNotification notification) throws ConnectionException, IllegalSessionException, EndpointNotFoundException {
		IAgentMetricTreeItem[] items = executeSyncTreeQuery(token, specifier, startTimeMs, endTimeMs);
		fOut.println("Metric tree query of " + specifier + ": " + items.length + " items");
		CallbackConnector<IQueryMatch> connector = new CallbackConnector<IQueryMatch>(fPostOffice, notification.getCallback(),
				IQueryMatch.class);
		List<IAgentMetricTreeItem> added = new ArrayList<IAgentMetricTreeItem>();
		for (IAgentMetricTreeItem item : items) {
			added.add(item);
		}
		connector.getInterface().dataAdded(added);
		connector.getInterface().initialMatchesFinished();
	}
}
