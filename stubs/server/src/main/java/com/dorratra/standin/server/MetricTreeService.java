/*
 * The server's stand-in: the metric tree manager of the server (not in this repo), which gives consoles the
 * agents' resources and metrics. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.MetricPathNotFoundException;
import com.dorratra.introscope.spec.server.api.IMetricPrefixSpecifier;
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The tree of each agent of the store: a resource for each path that its metrics lie under (the root included) and
 * the metrics; a query gets the items its specifier matches (IMetricTreeManager.executeSyncTreeQuery,
 * executeAsyncTreeQuery), a resource is asked for by its path (getResourceIntrinsics): answered through
 * {@link PartialService}. An async query stays open and gets the items that match later, as the agents send them.
 * The resources also answer metric path queries (IMetricPathManager.executeAsyncQuery).
 */
final class MetricTreeService {

	private final PostOffice fPostOffice;
	private final SessionManagerService fSessions;
	private final AgentDataStore fStore;
	private final PrintStream fOut;
	private final List<TreeQuery> fQueries = new CopyOnWriteArrayList<TreeQuery>();
	/** sends the open queries their new items, away from the store's lock **/
	private final ExecutorService fDelivery = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Server Stand-in Metric Tree");
		thread.setDaemon(true);
		return thread;
	});

	MetricTreeService(PostOffice po, SessionManagerService sessions, AgentDataStore store, PrintStream out) {
		fOut = out;
		fPostOffice = po;
		fSessions = sessions;
		fStore = store;
		store.addTimesliceListener((agent, bindings) -> fDelivery.execute(() -> pushNewItems(agent)));
		store.addMountListener((agent, mounted) -> fDelivery.execute(() -> {
			if (mounted) {
				pushNewItems(agent);
			} else {
				pushRemovedItems(agent);
			}
		}));
		store.addShutoffListener(agent -> fDelivery.execute(() -> pushChangedItems(agent)));
	}

	IAgentMetricTreeItem[] executeSyncTreeQuery(SessionToken token, IMetricTreeItemSpecifier specifier, long startTimeMs,
			long endTimeMs) throws IllegalSessionException {
		fSessions.getSession(token);
		List<IAgentMetricTreeItem> matching = new ArrayList<IAgentMetricTreeItem>();
		for (String fullAgentName : fStore.getMountedAgentNames()) {
			matching.addAll(items(fullAgentName, specifier));
		}
		// the applications and business services of the agents' application map data
		matching.addAll(BusinessApplicationAgent.getMatchingItems(fStore, specifier));
		return matching.toArray(new IAgentMetricTreeItem[0]);
	}

	/**
	 * @return the resource at the path of an agent's tree
	 */
	ESEResourceIntrinsics getResourceIntrinsics(MetricPrefix metricPrefix) throws MetricPathNotFoundException {
		for (String fullAgentName : fStore.getMountedAgentNames()) {
			for (IAgentMetricTreeItem item : items(fullAgentName, null)) {
				if (item instanceof ESEResourceIntrinsics
						&& ((ESEResourceIntrinsics) item).getMetricPrefix().getFullPathURL().equals(metricPrefix.getFullPathURL())) {
					return (ESEResourceIntrinsics) item;
				}
			}
		}
		throw new MetricPathNotFoundException(metricPrefix.getFullPathURL());
	}

	/**
	 * @return the items of the agent's tree that the specifier (null: any) matches: its resources, then its metrics
	 */
	private List<IAgentMetricTreeItem> items(String fullAgentName, IMetricTreeItemSpecifier specifier) {
		List<IAgentMetricTreeItem> matching = new ArrayList<IAgentMetricTreeItem>();
		AgentName agent;
		try {
			agent = AgentService.getAgentName(fullAgentName);
		} catch (BadlyFormedNameException e) {
			return matching;
		}
		if (specifier != null && !specifier.matchesAgentName(agent)) {
			return matching;
		}
		Map<AgentMetricPrefix, IAgentMetricTreeItem> items = new LinkedHashMap<AgentMetricPrefix, IAgentMetricTreeItem>();
		List<IAgentMetricTreeItem> metrics = new ArrayList<IAgentMetricTreeItem>();
		for (AgentMetric metric : fStore.getAgentMetrics(fullAgentName)) {
			for (AgentMetricPrefix path = metric.getAgentMetricPrefix(); path != null && !items.containsKey(path); path = path.getParentPrefix()) {
				items.put(path, new ESEResourceIntrinsics(agent, path, ESEResourceReportingStateEnumeration.kExistsState,
						fStore.isShutoff(fullAgentName, path.getPathURL(), false), true, true));
			}
			metrics.add(new MetricIntrinsics(agent, metric, ESEMetricReportingStateEnumeration.kHasDataState,
					fStore.isShutoff(fullAgentName, metric.getAttributeURL(), true)));
		}
		List<IAgentMetricTreeItem> all = new ArrayList<IAgentMetricTreeItem>(items.values());
		all.addAll(metrics);
		for (IAgentMetricTreeItem item : all) {
			if (specifier == null || specifier.matchesItem(item)) {
				matching.add(item);
			}
		}
		return matching;
	}

	/**
	 * Tells the notification the matching items, then initialMatchesFinished(); the query stays open, and gets the
	 * items that later match (of agents that connect later, or metrics that come later) as they come.
	 */
	void executeAsyncTreeQuery(SessionToken token, IMetricTreeItemSpecifier specifier, long startTimeMs, long endTimeMs,
			MetricPathNotification notification) throws ConnectionException, IllegalSessionException, EndpointNotFoundException {
		IAgentMetricTreeItem[] items = executeSyncTreeQuery(token, specifier, startTimeMs, endTimeMs);
		fOut.println("Metric tree query of " + specifier + ": " + items.length + " items");
		CallbackConnector<IQueryMatch> connector = new CallbackConnector<IQueryMatch>(fPostOffice, notification.getCallback(),
				IQueryMatch.class);
		TreeQuery query = new TreeQuery(specifier, connector);
		List<IAgentMetricTreeItem> added = new ArrayList<IAgentMetricTreeItem>();
		for (IAgentMetricTreeItem item : items) {
			query.fSent.add(item.toString());
			added.add(item);
		}
		fQueries.add(query);
		connector.getInterface().dataAdded(added);
		connector.getInterface().initialMatchesFinished();
	}

	/**
	 * Tells the notification the agents' resources (their metric paths) that the prefix specifier matches, then
	 * initialMatchesFinished().
	 */
	void executeAsyncQuery(SessionToken token, IMetricPrefixSpecifier specifier, long startTime, long endTime,
			MetricPathNotification notification) throws ConnectionException, IllegalSessionException, EndpointNotFoundException {
		fSessions.getSession(token);
		List<IAgentMetricTreeItem> paths = new ArrayList<IAgentMetricTreeItem>();
		for (String fullAgentName : fStore.getMountedAgentNames()) {
			AgentName agent;
			try {
				agent = AgentService.getAgentName(fullAgentName);
			} catch (BadlyFormedNameException e) {
				continue;
			}
			Set<AgentMetricPrefix> resources = new HashSet<AgentMetricPrefix>();
			for (AgentMetric metric : fStore.getAgentMetrics(fullAgentName)) {
				for (AgentMetricPrefix path = metric.getAgentMetricPrefix(); path != null && resources.add(path); path = path.getParentPrefix()) {
					if (specifier.matchesMetricPrefix(MetricPrefix.getMetricPrefix(agent, path))) {
						paths.add(new ESEResourceIntrinsics(agent, path, ESEResourceReportingStateEnumeration.kExistsState, false, true, true));
					}
				}
			}
		}
		fOut.println("Metric path query of " + specifier + ": " + paths.size() + " paths");
		CallbackConnector<IQueryMatch> connector = new CallbackConnector<IQueryMatch>(fPostOffice, notification.getCallback(),
				IQueryMatch.class);
		connector.getInterface().dataAdded(paths);
		connector.getInterface().initialMatchesFinished();
	}

	/**
	 * Sends each open query the agent's items that it matches and was not sent yet.
	 */
	private void pushNewItems(String fullAgentName) {
		for (TreeQuery query : fQueries) {
			List<IAgentMetricTreeItem> added = new ArrayList<IAgentMetricTreeItem>();
			for (IAgentMetricTreeItem item : items(fullAgentName, query.fSpecifier)) {
				if (query.fSent.add(item.toString())) {
					added.add(item);
				}
			}
			try {
				if (query.fConnector.isClosed()) {
					fQueries.remove(query);
				} else if (!added.isEmpty()) {
					fOut.println("Metric tree query of " + query.fSpecifier + ": " + added.size() + " items added");
					query.fConnector.getInterface().dataAdded(added);
				}
			} catch (ConnectionException e) {
				fQueries.remove(query);
			}
		}
	}

	/**
	 * Tells each open query that the agent's items it was sent are removed (the agent was unmounted).
	 */
	private void pushRemovedItems(String fullAgentName) {
		for (TreeQuery query : fQueries) {
			List<IAgentMetricTreeItem> removed = new ArrayList<IAgentMetricTreeItem>();
			for (IAgentMetricTreeItem item : items(fullAgentName, query.fSpecifier)) {
				if (query.fSent.remove(item.toString())) {
					removed.add(item);
				}
			}
			try {
				if (query.fConnector.isClosed()) {
					fQueries.remove(query);
				} else if (!removed.isEmpty()) {
					fOut.println("Metric tree query of " + query.fSpecifier + ": " + removed.size() + " items removed");
					query.fConnector.getInterface().dataRemoved(removed);
				}
			} catch (ConnectionException e) {
				fQueries.remove(query);
			}
		}
	}

	/**
	 * Sends each open query the agent's items it was sent whose shutoff changed (dataChanged).
	 */
	private void pushChangedItems(String fullAgentName) {
		for (TreeQuery query : fQueries) {
			List<IAgentMetricTreeItem> changed = new ArrayList<IAgentMetricTreeItem>();
			for (IAgentMetricTreeItem item : items(fullAgentName, query.fSpecifier)) {
				// the item as it was sent: its shutoff the other way
				IAgentMetricTreeItem sent = item instanceof MetricIntrinsics
						? new MetricIntrinsics((MetricIntrinsics) item, !((MetricIntrinsics) item).isShutoff())
						: new ESEResourceIntrinsics((ESEResourceIntrinsics) item, !((ESEResourceIntrinsics) item).isShutoff(),
								((ESEResourceIntrinsics) item).isDataAvailable(), ((ESEResourceIntrinsics) item).isKnownToCurrentAgent());
				if (query.fSent.remove(sent.toString())) {
					query.fSent.add(item.toString());
					changed.add(item);
				}
			}
			try {
				if (!changed.isEmpty() && !query.fConnector.isClosed()) {
					fOut.println("Metric tree query of " + query.fSpecifier + ": " + changed.size() + " items changed");
					query.fConnector.getInterface().dataChanged(changed);
				}
			} catch (ConnectionException e) {
				fQueries.remove(query);
			}
		}
	}

	/**
	 * A console's open tree query: what it asks for, what it was sent, and the pipe to its notification.
	 */
	private static final class TreeQuery {
		private final IMetricTreeItemSpecifier fSpecifier;
		private final CallbackConnector<IQueryMatch> fConnector;
		private final Set<String> fSent = new HashSet<String>();

		private TreeQuery(IMetricTreeItemSpecifier specifier, CallbackConnector<IQueryMatch> connector) {
			fSpecifier = specifier;
			fConnector = connector;
		}
	}
}
