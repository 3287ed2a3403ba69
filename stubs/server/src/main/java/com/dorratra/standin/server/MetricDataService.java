/*
 * The server's stand-in: the metric data manager of the server (not in this repo), which gives consoles the
 * metrics' values per timeslice for their graphs. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.server.enterprise.entity.clock.TimeMarker;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.IChunkedMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.spec.server.beans.metricdata.TimeslicedResultSet;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Answers metric data queries from the timeslices the agents sent (IMetricDataManager.executeSyncQuery,
 * executeAsyncQuery: answered through {@link PartialService}): one result set a timeslice, of the metrics the
 * query's specifier matches, within its time range. A live query stays open and gets each later timeslice as it
 * comes, until the console closes it. A business transaction component's metric ("Business Segment|S|T|C:M") is also
 * the business application agent's "By Business Service|S|T|C:M", as the maps ask for it.
 */
final class MetricDataService {

	private final PostOffice fPostOffice;
	private final SessionManagerService fSessions;
	private final AgentDataStore fStore;
	private final PrintStream fOut;
	private final Specifier fSpecifier;
	private final Values fValues;
	private final AtomicLong fQueryIDs = new AtomicLong();
	private final List<LiveQuery> fLiveQueries = new CopyOnWriteArrayList<LiveQuery>();
	/** delivers the live queries' timeslices, away from the store's lock **/
	private final ExecutorService fDelivery = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Server Stand-in Live Metric Data");
		thread.setDaemon(true);
		return thread;
	});

	MetricDataService(PostOffice po, SessionManagerService sessions, AgentDataStore store, PrintStream out) {
		this(po, sessions, store, MetricDataQuery::getMetricSpecifier, out);
	}

	/**
	 * @param specifier the metrics a query asks for, looked up again for each timeslice of a live query
	 */
	MetricDataService(PostOffice po, SessionManagerService sessions, AgentDataStore store, Specifier specifier, PrintStream out) {
		this(po, sessions, store, specifier, (query, timeslice) -> timeslice, out);
	}

	/**
	 * @param values what a timeslice of the metrics gives, looked up again for each timeslice of a live query
	 */
	MetricDataService(PostOffice po, SessionManagerService sessions, AgentDataStore store, Specifier specifier, Values values, PrintStream out) {
		fSpecifier = specifier;
		fValues = values;
		fOut = out;
		fPostOffice = po;
		fSessions = sessions;
		fStore = store;
		store.addTimesliceListener((agent, bindings) -> fDelivery.execute(() -> deliver(agent, bindings)));
	}

	ITimeslicedResultSet[] executeSyncQuery(SessionToken token, MetricDataQuery query) throws IllegalSessionException,
			ConstructNotFoundException {
		fSessions.getSession(token);
		IMetricSpecifier specifier = fSpecifier.of(query);
		HistoricalQueryRange range = query.getTimeRange();
		long from = range == null || range.isLive() ? Long.MIN_VALUE : range.getStartTime();
		long to = range == null || range.isLive() ? Long.MAX_VALUE : range.getEndTime();
		Map<Long, List<MetricData>> timeslices = new TreeMap<Long, List<MetricData>>();
		for (Map.Entry<String, List<AgentMetricData>> agent : fStore.getMetricData(Pattern.compile(".*"), Pattern.compile(".*")).entrySet()) {
			for (AgentMetricData binding : agent.getValue()) {
				long start = binding.getDataValue().getStartTimestampInMillis();
				MetricData data = match(specifier, agent.getKey(), binding);
				if (data != null && start >= from && start <= to) {
					timeslices.computeIfAbsent(start, key -> new ArrayList<MetricData>()).add(data);
				}
			}
		}
		List<ITimeslicedResultSet> results = new ArrayList<ITimeslicedResultSet>();
		for (List<MetricData> timeslice : timeslices.values()) {
			List<MetricData> values = fValues.of(query, timeslice);
			if (!values.isEmpty()) {
				results.add(resultSet(values));
			}
		}
		return results.toArray(new ITimeslicedResultSet[0]);
	}

	long executeAsyncQuery(SessionToken token, MetricDataQuery query, AsyncMetricDataResultSet resultSet)
			throws ConnectionException, IllegalSessionException, ConstructNotFoundException {
		ITimeslicedResultSet[] results = executeSyncQuery(token, query);
		CallbackConnector<IChunkedMetricDataNotification> connector;
		try {
			connector = new CallbackConnector<IChunkedMetricDataNotification>(fPostOffice, resultSet, IChunkedMetricDataNotification.class);
		} catch (EndpointNotFoundException e) {
			throw new ConnectionException(e);
		}
		boolean live = query.getTimeRange() == null || query.getTimeRange().isLive();
		fOut.println("Metric data query" + (live ? " (live)" : "") + " of " + fSpecifier.of(query) + ": " + results.length
				+ " timeslices");
		if (live) {
			fLiveQueries.add(new LiveQuery(query, connector));
		}
		if (results.length > 0) {
			connector.getInterface().handleData(results);
		}
		if (!live) {
			connector.getInterface().queryComplete();
		}
		return fQueryIDs.incrementAndGet();
	}

	/**
	 * @return the binding's data as the metric of the agent (or, of a business transaction component, of the business
	 *         application agent), if the specifier matches it, else null
	 */
	private static MetricData match(IMetricSpecifier specifier, String fullAgentName, AgentMetricData binding) {
		Metric metric;
		try {
			AgentMetric own = binding.getAgentMetric();
			metric = Metric.getMetric(AgentService.getAgentName(fullAgentName), own);
			String path = own.getAgentMetricPrefix().getPathURL();
			if (!specifier.matchesMetric(metric) && path.startsWith("Business Segment|")) {
				metric = Metric.getMetric(BusinessApplicationAgent.getAgentName(), AgentMetric.getAgentMetric(
						BusinessApplicationAgent.kBusinessServices + path.substring("Business Segment".length()), own.getAttributeName(), own.getAttributeType()));
			}
		} catch (BadlyFormedNameException e) {
			return null;
		}
		return specifier.matchesMetric(metric) ? new MetricData(metric, binding.getFrequency(), binding.getDataValue()) : null;
	}

	private static ITimeslicedResultSet resultSet(List<MetricData> timeslice) {
		MetricData first = timeslice.get(0);
		// the server's timeslice (15 s), the period a result set carries: the agents' harvests (7.5 s) fall within it
		return new TimeslicedResultSet(TimeMarker.getTimeMarker(first.getDataValue().getStartTimestampInMillis()),
				Frequency.kDefaultSystemFrequency, timeslice.size(), Integer.MAX_VALUE, timeslice.toArray(MetricData.kEmptyArray)); // not clamped
	}

	private void deliver(String fullAgentName, AgentMetricData[] bindings) {
		for (LiveQuery query : fLiveQueries) {
			List<MetricData> timeslice = new ArrayList<MetricData>();
			IMetricSpecifier specifier;
			try {
				specifier = fSpecifier.of(query.fQuery);
				for (AgentMetricData binding : Arrays.asList(bindings)) {
					MetricData data = match(specifier, fullAgentName, binding);
					if (data != null) {
						timeslice.add(data);
					}
				}
				List<MetricData> values = timeslice.isEmpty() ? timeslice : fValues.of(query.fQuery, timeslice);
				if (query.fConnector.isClosed()) {
					fLiveQueries.remove(query);
				} else if (!values.isEmpty()) {
					fOut.println("Metric data query (live) of " + specifier + ": a timeslice of " + values.size() + " metrics");
					query.fConnector.getInterface().handleData(new ITimeslicedResultSet[] { resultSet(values) });
				}
			} catch (ConnectionException | ConstructNotFoundException e) {
				fLiveQueries.remove(query);
			}
		}
	}

	/**
	 * The metrics a query asks for: its own specifier, or those of the grouping or alert it names as they are now.
	 */
	interface Specifier {
		IMetricSpecifier of(MetricDataQuery query) throws ConstructNotFoundException;
	}

	/**
	 * What a query gets of a timeslice of the metrics it asks for: those metrics' data, or values computed from them
	 * (none for no result set).
	 */
	interface Values {
		List<MetricData> of(MetricDataQuery query, List<MetricData> timeslice) throws ConstructNotFoundException;
	}

	/**
	 * A console's live query: what it asks for and the pipe to its result set.
	 */
	private static final class LiveQuery {
		private final MetricDataQuery fQuery;
		private final CallbackConnector<IChunkedMetricDataNotification> fConnector;

		private LiveQuery(MetricDataQuery query, CallbackConnector<IChunkedMetricDataNotification> connector) {
			fQuery = query;
			fConnector = connector;
		}
	}
}
