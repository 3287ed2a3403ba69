/*
 * The server's stand-in: the alert data manager of the server (not in this repo), which gives consoles an alert's
 * status per timeslice (dashboards' alert lights, the location map's alert panel). It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.appmap.common.alert.TriageMapAlertDataQuery;
import com.dorratra.introscope.server.enterprise.entity.clock.TimeMarker;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.metric.MetricTypes;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.beans.alert.AlertDataQuery;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.IChunkedMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.spec.server.beans.metricdata.TimeslicedResultSet;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.AESEAlertDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESESimpleAlertDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESESummaryAlertDescriptor;
import com.dorratra.introscope.spec.server.id.AESEAlertID;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Answers alert data queries (IAlertDataManager.executeAsyncQuery) from the timeslices the agents sent: one result set
 * a timeslice, of one metric whose value is the alert's status then (1 OK, 2 caution, 3 danger). A simple alert's
 * status is the one AlertService evaluates, over the metrics of its grouping (narrowed to the query's agent lens) of
 * all agents in that timeslice; a summary alert's is the worst of its included alerts'. A timeslice without data of
 * the alert's metrics is left out (the console shows "no data" until one comes). A live query stays open and gets the
 * status of each later timeslice of an agent as it comes, until the console closes it.
 * <p>
 * It answers the triage map's entity alert data queries (ITriageMapAlertDataService.executeAsyncQuery) the same way,
 * by the entity alerts' statuses ({@link TriageMapAlertStatus}).
 */
final class AlertDataService {

	private final PostOffice fPostOffice;
	private final SessionManagerService fSessions;
	private final AgentDataStore fStore;
	private final ConstructStateService fAlerts;
	private final MetricGroupingDataService fGroupings;
	private final Status fStatus;
	private final PrintStream fOut;
	private final List<LiveQuery> fLiveQueries = new CopyOnWriteArrayList<LiveQuery>();
	/** delivers the live queries' statuses, away from the store's lock **/
	private final ExecutorService fDelivery = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Server Stand-in Live Alert Data");
		thread.setDaemon(true);
		return thread;
	});

	AlertDataService(PostOffice po, SessionManagerService sessions, AgentDataStore store, ConstructStateService alerts,
			MetricGroupingDataService groupings, PrintStream out) {
		this(po, sessions, store, alerts, groupings, null, out);
	}

	private AlertDataService(PostOffice po, SessionManagerService sessions, AgentDataStore store, ConstructStateService alerts,
			MetricGroupingDataService groupings, Status status, PrintStream out) {
		fPostOffice = po;
		fSessions = sessions;
		fStore = store;
		fAlerts = alerts;
		fGroupings = groupings;
		fStatus = status == null ? this::status : status;
		fOut = out;
		store.addTimesliceListener((agent, bindings) -> fDelivery.execute(() -> deliver(agent, bindings)));
	}

	/**
	 * @param status the statuses of the alerts asked for
	 */
	AlertDataService(PostOffice po, SessionManagerService sessions, AgentDataStore store, Status status, PrintStream out) {
		this(po, sessions, store, null, null, status, out);
	}

	public void executeAsyncQuery(SessionToken token, AlertDataQuery query, AsyncMetricDataResultSet resultSet)
			throws ConnectionException, IllegalSessionException, ConstructNotFoundException {
		executeAsyncQuery(token, new LiveQuery(query, query.getAlertID(), query.getAgentLens()), resultSet);
	}

	public void executeAsyncQuery(SessionToken token, TriageMapAlertDataQuery query, AsyncMetricDataResultSet resultSet)
			throws ConnectionException, IllegalSessionException, ConstructNotFoundException {
		executeAsyncQuery(token, new LiveQuery(query, query.getAlertID(), null), resultSet);
	}

	private void executeAsyncQuery(SessionToken token, LiveQuery asked, AsyncMetricDataResultSet resultSet)
			throws ConnectionException, IllegalSessionException, ConstructNotFoundException {
		fSessions.getSession(token);
		MetricDataQuery query = asked.fQuery;
		HistoricalQueryRange range = query.getTimeRange();
		boolean live = range == null || range.isLive();
		long from = live ? Long.MIN_VALUE : range.getStartTime();
		long to = live ? Long.MAX_VALUE : range.getEndTime();
		// the agents' timeslices by their start: each agent's bindings then
		Map<Long, Map<AgentName, List<AgentMetricData>>> timeslices = new TreeMap<Long, Map<AgentName, List<AgentMetricData>>>();
		for (Map.Entry<String, List<AgentMetricData>> agent : fStore.getMetricData(Pattern.compile(".*"), Pattern.compile(".*")).entrySet()) {
			AgentName agentName;
			try {
				agentName = AgentService.getAgentName(agent.getKey());
			} catch (BadlyFormedNameException e) {
				continue;
			}
			for (AgentMetricData binding : agent.getValue()) {
				long start = binding.getDataValue().getStartTimestampInMillis();
				if (start >= from && start <= to) {
					timeslices.computeIfAbsent(start, key -> new LinkedHashMap<AgentName, List<AgentMetricData>>())
							.computeIfAbsent(agentName, key -> new ArrayList<AgentMetricData>()).add(binding);
				}
			}
		}
		List<ITimeslicedResultSet> results = new ArrayList<ITimeslicedResultSet>();
		for (Map<AgentName, List<AgentMetricData>> timeslice : timeslices.values()) {
			ITimeslicedResultSet result = resultSet(asked, timeslice);
			if (result != null) {
				results.add(result);
			}
		}
		CallbackConnector<IChunkedMetricDataNotification> connector;
		try {
			connector = new CallbackConnector<IChunkedMetricDataNotification>(fPostOffice, resultSet, IChunkedMetricDataNotification.class);
		} catch (EndpointNotFoundException e) {
			throw new ConnectionException(e);
		}
		fOut.println("Alert data query" + (live ? " (live)" : "") + " of " + asked.fAlert + ": " + results.size() + " timeslices");
		if (live) {
			asked.fConnector = connector;
			fLiveQueries.add(asked);
		}
		if (!results.isEmpty()) {
			connector.getInterface().handleData(results.toArray(new ITimeslicedResultSet[0]));
		}
		if (!live) {
			connector.getInterface().queryComplete();
		}
	}

	/**
	 * @return the alert's status in the timeslice, as a result set of one metric, or null if it has no data then
	 */
	private ITimeslicedResultSet resultSet(LiveQuery query, Map<AgentName, List<AgentMetricData>> timeslice)
			throws ConstructNotFoundException {
		int status = fStatus.of(query.fAlert, query.fLens, timeslice);
		if (status == AESEAlertDescriptor.kAlertStatusNoData) {
			return null;
		}
		AgentMetricData first = timeslice.values().iterator().next().get(0);
		long start = first.getDataValue().getStartTimestampInMillis();
		Metric metric;
		try {
			// a metric of the stand-in's virtual agent, by the alert's serial number
			metric = Metric.getMetric(AgentService.getAgentName("Custom Metric Host (Virtual)|Custom Metric Process (Virtual)|Custom Metric Agent (Virtual)"),
					AgentMetric.getAgentMetric("Alerts|" + query.fAlert.getSerialNumber(), "Status", MetricTypes.kIntegerFluctuatingCounter));
		} catch (BadlyFormedNameException e) {
			throw new IllegalStateException(e);
		}
		MetricData data = new MetricData(metric, Frequency.kDefaultSystemFrequency, new IntegerTimeslicedValue(
				MetricTypes.kIntegerFluctuatingCounter, start, first.getDataValue().getStopTimestampInMillis(), null, status));
		return new TimeslicedResultSet(TimeMarker.getTimeMarker(start), Frequency.kDefaultSystemFrequency, 1, Integer.MAX_VALUE,
				new MetricData[] { data });
	}

	/**
	 * @return the alert's status in the timeslice: a simple alert's as AlertService evaluates it, a summary alert's the
	 * worst of its included alerts'; no data if none of its metrics has data then
	 */
	private int status(AESEAlertID id, IAgentNameSpecifierIgnoringDomain lens, Map<AgentName, List<AgentMetricData>> timeslice)
			throws ConstructNotFoundException {
		AESEAlertDescriptor alert = descriptor(id);
		int status = AESEAlertDescriptor.kAlertStatusNoData;
		if (!alert.isSimpleAlert()) {
			for (AESEAlertID included : ((ESESummaryAlertDescriptor) alert).getIncludedAlerts()) {
				status = Math.max(status, status(included, lens, timeslice));
			}
			return status;
		}
		ESESimpleAlertDescriptor simple = (ESESimpleAlertDescriptor) alert;
		List<TriggeredAlert.Component> components = new ArrayList<TriggeredAlert.Component>();
		for (Map.Entry<AgentName, List<AgentMetricData>> agent : timeslice.entrySet()) {
			components.addAll(AlertService.components(simple, fGroupings.getMetricSpecifier(simple.getMetricGroupingID(), lens)::matchesMetric,
					agent.getKey(), agent.getValue().toArray(new AgentMetricData[0])));
		}
		return components.isEmpty() ? status : AlertService.status(simple, components);
	}

	private AESEAlertDescriptor descriptor(AESEAlertID id) throws ConstructNotFoundException {
		for (IConstruct alert : fAlerts.getConstructs()) {
			if (alert.getConstructID().equals(id)) {
				return (AESEAlertDescriptor) alert.getESEDescriptor();
			}
		}
		throw new ConstructNotFoundException("Alert_Noun");
	}

	private void deliver(String fullAgentName, AgentMetricData[] bindings) {
		Map<AgentName, List<AgentMetricData>> timeslice = new LinkedHashMap<AgentName, List<AgentMetricData>>();
		try {
			timeslice.put(AgentService.getAgentName(fullAgentName), java.util.Arrays.asList(bindings));
		} catch (BadlyFormedNameException e) {
			return;
		}
		for (LiveQuery query : fLiveQueries) {
			try {
				ITimeslicedResultSet result = bindings.length == 0 ? null : resultSet(query, timeslice);
				if (query.fConnector.isClosed()) {
					fLiveQueries.remove(query);
				} else if (result != null) {
					fOut.println("Alert data query (live) of " + query.fAlert + ": status "
							+ result.getValue(result.getMetricNames()[0]).getValueAsString());
					query.fConnector.getInterface().handleData(new ITimeslicedResultSet[] { result });
				}
			} catch (ConnectionException | ConstructNotFoundException e) {
				fLiveQueries.remove(query);
			}
		}
	}

	/**
	 * An alert's status in a timeslice: the agents' bindings then.
	 */
	interface Status {
		int of(AESEAlertID alert, IAgentNameSpecifierIgnoringDomain lens, Map<AgentName, List<AgentMetricData>> timeslice)
				throws ConstructNotFoundException;
	}

	/**
	 * A console's query: the alert it asks for, through the agent lens, and (live) the pipe to its result set.
	 */
	private static final class LiveQuery {
		private final MetricDataQuery fQuery;
		private final AESEAlertID fAlert;
		private final IAgentNameSpecifierIgnoringDomain fLens;
		private CallbackConnector<IChunkedMetricDataNotification> fConnector;

		private LiveQuery(MetricDataQuery query, AESEAlertID alert, IAgentNameSpecifierIgnoringDomain lens) {
			fQuery = query;
			fAlert = alert;
			fLens = lens;
		}
	}
}
