/*
 * The server's stand-in: the agents' data that the server (not in this repo) keeps. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.spec.server.beans.agent.IAsyncAgentControlChannel;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * What the connected agents sent, in memory, by the agent's full name (host|process|agent): the totals of each
 * metric over the timeslices received, the timeslices' data themselves, the transaction traces and the application map
 * data. Each arrival is printed.
 */
public final class AgentDataStore {

	private final PrintStream fOut;

	private final Map<String, AgentRecord> fAgents = new LinkedHashMap<String, AgentRecord>();

	/** the agent that each connected post office belongs to **/
	private final Map<PostOfficeSpecifier, AgentRecord> fPostOffices = new LinkedHashMap<PostOfficeSpecifier, AgentRecord>();

	/** who is told of each timeslice, with the agent's full name **/
	private final List<BiConsumer<String, AgentMetricData[]>> fTimesliceListeners = new CopyOnWriteArrayList<BiConsumer<String, AgentMetricData[]>>();

	/** who is told of each batch of transaction traces, with the agent's full name **/
	private final List<BiConsumer<String, TransactionComponentData[]>> fTransactionListeners = new CopyOnWriteArrayList<BiConsumer<String, TransactionComponentData[]>>();

	/** who is told of each dynamic instrumentation status an agent sends, with the agent's full name **/
	private final List<Consumer<String>> fStatusListeners = new CopyOnWriteArrayList<Consumer<String>>();

	/** who is told when an agent connects or disconnects, with the agent's full name **/
	private final List<Consumer<String>> fConnectionListeners = new CopyOnWriteArrayList<Consumer<String>>();

	/** who is told when an agent is unmounted (false) or mounted again (true), with the agent's full name **/
	private final List<BiConsumer<String, Boolean>> fMountListeners = new CopyOnWriteArrayList<BiConsumer<String, Boolean>>();

	/** who is told of each shutoff the server changes, with the agent's full name **/
	private final List<Consumer<String>> fShutoffListeners = new CopyOnWriteArrayList<Consumer<String>>();

	AgentDataStore(PrintStream out) {
		fOut = out;
	}

	/**
	 * @return host|process|agent
	 */
	static String getFullAgentName(String hostName, String processName, String agentName) {
		return hostName + "|" + processName + "|" + agentName;
	}

	/**
	 * An agent registered through a bridge of the stand-in, from the post office.
	 */
	synchronized AgentRecord agentConnected(PostOfficeSpecifier postOffice, String fullAgentName, String ipAddress,
			String socketType) {
		AgentRecord agent = fAgents.get(fullAgentName);
		if (agent == null) {
			agent = new AgentRecord(fullAgentName);
			fAgents.put(fullAgentName, agent);
		}
		agent.fPostOffice = postOffice;
		agent.fIpAddress = ipAddress;
		agent.fSocketType = socketType;
		// the agent's own bridge registers first; named bridges of the same post office follow
		if (!fPostOffices.containsKey(postOffice)) {
			fPostOffices.put(postOffice, agent);
		}
		fOut.println("Agent connected: " + fullAgentName + " (" + ipAddress + ", " + socketType + " socket)");
		if (agent.fUnmounted) {
			setMounted(fullAgentName, true);
		}
		fConnectionListeners.forEach(listener -> listener.accept(fullAgentName));
		return agent;
	}

	/**
	 * The channel through which the server controls the agent.
	 */
	synchronized void setControlChannel(AgentRecord agent, IAsyncAgentControlChannel control) {
		if (agent.fControl == null) {
			agent.fControl = control;
		}
	}

	/**
	 * Hands the connected agent a transaction trace filter (a trace session: the agent then sends the transactions
	 * that pass it), or takes it back.
	 *
	 * @return false where the agent is not connected
	 * @throws ConnectionException where the agent can't be reached
	 */
	public boolean updateTransactionTraceFilter(String fullAgentName, ITransactionTraceFilter filter, boolean add)
			throws ConnectionException {
		IAsyncAgentControlChannel control;
		synchronized (this) {
			AgentRecord agent = fAgents.get(fullAgentName);
			if (agent == null || agent.fPostOffice == null || agent.fControl == null) {
				return false;
			}
			control = agent.fControl;
			fOut.println("Agent " + fullAgentName + ": transaction trace filter " + (add ? "added: " : "removed: ") + filter);
		}
		control.updateTTFilter(filter, add);
		return true;
	}

	/**
	 * Shuts off, or turns on, and keeps: the agent's reporting where component is null
	 * (IAsyncAgentControlChannel.setReportingState); else a metric (its attribute URL), a resource (its path: the
	 * metrics under it) or, where the path is the root's (""), all its metrics (turned on: every shutoff of its metrics
	 * and resources taken back). The agent is told each metric whose shutoff changed (setMetricShutoff); the shutoff
	 * listeners are told.
	 *
	 * @return false where the agent is not connected
	 * @throws ConnectionException where the agent can't be reached
	 */
	public boolean setShutoff(String fullAgentName, String component, boolean isMetric, boolean shutoff) throws ConnectionException {
		IAsyncAgentControlChannel control;
		Map<AgentMetric, Boolean> before;
		Map<AgentMetric, Boolean> after;
		synchronized (this) {
			AgentRecord agent = fAgents.get(fullAgentName);
			if (agent == null || agent.fPostOffice == null || agent.fControl == null) {
				return false;
			}
			control = agent.fControl;
			before = getMetricShutoffs(agent);
			Set<String> kept = isMetric ? agent.fShutoffMetrics : agent.fShutoffResources;
			if (component == null) {
				agent.fShutoff = shutoff;
			} else if (component.isEmpty() && !isMetric) {
				agent.fShutoffMetrics.clear();
				agent.fShutoffResources.clear();
				for (AgentMetric metric : shutoff ? before.keySet() : Collections.<AgentMetric>emptySet()) {
					agent.fShutoffMetrics.add(metric.getAttributeURL());
				}
			} else if (shutoff) {
				kept.add(component);
			} else {
				kept.remove(component);
			}
			after = getMetricShutoffs(agent);
			fOut.println("Agent " + fullAgentName + ": " + (component == null ? "reporting" : component.isEmpty() && !isMetric
					? "all components" : component) + (shutoff ? " shut off" : " turned on"));
			for (Consumer<String> listener : fShutoffListeners) {
				listener.accept(fullAgentName);
			}
		}
		if (component == null) {
			control.setReportingState(!shutoff);
		}
		for (Map.Entry<AgentMetric, Boolean> metric : after.entrySet()) {
			if (!metric.getValue().equals(before.get(metric.getKey()))) {
				control.setMetricShutoff(metric.getKey(), metric.getValue());
			}
		}
		return true;
	}

	/**
	 * Tells the agent the shutoffs kept for it, once a connection (it turns them all back on as it connects).
	 *
	 * @throws ConnectionException where the agent can't be reached
	 */
	void resendShutoffs(String fullAgentName) throws ConnectionException {
		IAsyncAgentControlChannel control;
		Map<AgentMetric, Boolean> shutoffs;
		boolean shutoff;
		synchronized (this) {
			AgentRecord agent = fAgents.get(fullAgentName);
			if (agent == null || agent.fControl == null || agent.fShutoffsSentTo == agent.fControl) {
				return;
			}
			control = agent.fControl;
			agent.fShutoffsSentTo = control;
			shutoffs = getMetricShutoffs(agent);
			shutoff = agent.fShutoff;
			if (shutoff || shutoffs.containsValue(true)) {
				fOut.println("Agent " + fullAgentName + ": shutoffs sent again");
			}
		}
		if (shutoff) {
			control.setReportingState(false);
		}
		for (Map.Entry<AgentMetric, Boolean> metric : shutoffs.entrySet()) {
			if (metric.getValue()) {
				control.setMetricShutoff(metric.getKey(), true);
			}
		}
	}

	/**
	 * @return each metric the agent reported, and whether it is shut off: itself or a resource above it
	 */
	private Map<AgentMetric, Boolean> getMetricShutoffs(AgentRecord agent) {
		Map<AgentMetric, Boolean> shutoffs = new LinkedHashMap<AgentMetric, Boolean>();
		for (AgentMetric metric : getAgentMetrics(agent.fName)) {
			boolean shutoff = agent.fShutoffMetrics.contains(metric.getAttributeURL());
			for (AgentMetricPrefix path = metric.getAgentMetricPrefix(); !path.isEmpty() && !shutoff; path = path.getParentPrefix()) {
				shutoff = agent.fShutoffResources.contains(path.getPathURL());
			}
			shutoffs.put(metric, shutoff);
		}
		return shutoffs;
	}

	/**
	 * @return whether the server shut off the agent's reporting (component null), or the metric (attribute URL) or
	 *         resource (path) itself
	 */
	public synchronized boolean isShutoff(String fullAgentName, String component, boolean isMetric) {
		AgentRecord agent = fAgents.get(fullAgentName);
		return agent != null && (component == null ? agent.fShutoff
				: (isMetric ? agent.fShutoffMetrics : agent.fShutoffResources).contains(component));
	}

	/**
	 * @return whether the server can reach the agent (it is connected and gave its control channel)
	 */
	public synchronized boolean hasControlChannel(String fullAgentName) {
		AgentRecord agent = fAgents.get(fullAgentName);
		return agent != null && agent.fControl != null;
	}

	/**
	 * Tells the listener of each shutoff changed from now on (while the store's lock is held).
	 */
	void addShutoffListener(Consumer<String> listener) {
		fShutoffListeners.add(listener);
	}

	/**
	 * @return the agent whose bridge registered first from the post office, or null
	 */
	synchronized AgentRecord getAgent(PostOfficeSpecifier postOffice) {
		return fPostOffices.get(postOffice);
	}

	/**
	 * The agent left, or the post office it registered from went away.
	 */
	synchronized void agentDisconnected(AgentRecord agent) {
		if (agent.fPostOffice != null) {
			fOut.println("Agent disconnected: " + agent.fName);
			agent.fPostOffice = null;
			agent.fControl = null;
			fConnectionListeners.forEach(listener -> listener.accept(agent.fName));
		}
	}

	/**
	 * The post office went away, and with it the agents that registered from it.
	 */
	synchronized void postOfficeRemoved(PostOfficeSpecifier postOffice) {
		fPostOffices.remove(postOffice);
		for (AgentRecord agent : fAgents.values()) {
			if (postOffice.equals(agent.fPostOffice)) {
				agentDisconnected(agent);
			}
		}
	}

	synchronized void agentRenamed(AgentRecord agent, String newFullAgentName) {
		fAgents.remove(agent.fName);
		fOut.println("Agent renamed: " + agent.fName + " -> " + newFullAgentName);
		agent.fName = newFullAgentName;
		fAgents.put(newFullAgentName, agent);
	}

	/**
	 * The agent's dynamic instrumentation status: the flags the console reads (ESEAgentIntrinsics).
	 */
	synchronized void setDynamicInstrumentationStatus(AgentRecord agent, int status) {
		agent.fDynamicInstrumentationStatus = status;
		fOut.println("Agent " + agent.fName + ": dynamic instrumentation status " + status);
		for (Consumer<String> listener : fStatusListeners) {
			listener.accept(agent.fName);
		}
	}

	/**
	 * @return the agent's last dynamic instrumentation status, 0 where it sent none
	 */
	public synchronized int getDynamicInstrumentationStatus(String fullAgentName) {
		AgentRecord agent = fAgents.get(fullAgentName);
		return agent == null ? 0 : agent.fDynamicInstrumentationStatus;
	}

	/**
	 * The transaction trace filter types the agent supports beyond the built-in ones, as it names them when it registers.
	 */
	synchronized void setTransactionTraceFilterTypes(AgentRecord agent, int[] types) {
		agent.fTraceFilterTypes = types == null ? new int[0] : types.clone();
		fOut.println("Agent " + agent.fName + ": transaction trace filter types " + java.util.Arrays.toString(agent.fTraceFilterTypes));
	}

	/**
	 * @return the transaction trace filter types the agent named when it registered, none where it did not
	 */
	public synchronized int[] getTransactionTraceFilterTypes(String fullAgentName) {
		AgentRecord agent = fAgents.get(fullAgentName);
		return agent == null ? new int[0] : agent.fTraceFilterTypes.clone();
	}

	synchronized void note(AgentRecord agent, String event) {
		fOut.println("Agent " + agent.fName + ": " + event);
	}

	synchronized void recordTimeslice(AgentRecord agent, AgentMetricData[] bindings) {
		for (BiConsumer<String, AgentMetricData[]> listener : fTimesliceListeners) {
			listener.accept(agent.fName, bindings);
		}
		fOut.println("Agent " + agent.fName + ": timeslice of " + bindings.length + " metrics");
		for (AgentMetricData binding : bindings) {
			IMetricDataValue value = binding.getDataValue();
			String name = binding.getAgentMetric().getAttributeURL();
			MetricTotals totals = agent.fMetrics.get(name);
			if (totals == null) {
				totals = new MetricTotals();
				agent.fMetrics.put(name, totals);
			}
			totals.add(value);
			agent.fTimesliceData.add(binding);
			if (value.hasDataPoints()) {
				fOut.println("  " + name + ": value=" + value.getValueAsString() + " count=" + value.getDataPointCount()
						+ " min=" + value.getMinAsDouble(Double.NaN) + " max=" + value.getMaxAsDouble(Double.NaN));
			}
		}
	}

	synchronized void metricsWentAway(AgentRecord agent, AgentMetric[] metrics) {
		for (AgentMetric metric : metrics) {
			agent.fMetrics.remove(metric.getAttributeURL());
		}
		fOut.println("Agent " + agent.fName + ": " + metrics.length + " metrics went away");
	}

	synchronized void recordTransactions(AgentRecord agent, TransactionComponentData[] transactions) {
		agent.fTransactions.addAll(Arrays.asList(transactions));
		for (BiConsumer<String, TransactionComponentData[]> listener : fTransactionListeners) {
			listener.accept(agent.fName, transactions);
		}
		fOut.println("Agent " + agent.fName + ": " + transactions.length + " transaction traces");
	}

	synchronized void recordAppMapData(AgentRecord agent, String kind, List<?> data) {
		List<Object> kept = agent.fAppMapData.get(kind);
		if (kept == null) {
			kept = new ArrayList<Object>();
			agent.fAppMapData.put(kind, kept);
		}
		kept.addAll(data);
		fOut.println("Agent " + agent.fName + ": " + data.size() + " application map " + kind);
	}

	/**
	 * @return the application map data of the kind ("vertices", "edges") the agent sent, oldest first
	 */
	public synchronized List<Object> getAppMapData(String fullAgentName, String kind) {
		AgentRecord agent = fAgents.get(fullAgentName);
		List<Object> kept = agent == null ? null : agent.fAppMapData.get(kind);
		return kept == null ? new ArrayList<Object>() : new ArrayList<Object>(kept);
	}

	/**
	 * @return the full names of the agents that ever connected
	 */
	public synchronized List<String> getAgentNames() {
		return new ArrayList<String>(fAgents.keySet());
	}

	/**
	 * @return the full names of the agents that connected and are not unmounted
	 */
	public synchronized List<String> getMountedAgentNames() {
		List<String> names = new ArrayList<String>();
		for (AgentRecord agent : fAgents.values()) {
			if (!agent.fUnmounted) {
				names.add(agent.fName);
			}
		}
		return names;
	}

	/**
	 * Takes the disconnected agent out of the mounted agents (what it sent is kept), or puts it back; nothing where it is
	 * so already.
	 *
	 * @return false where the agent is connected and can't be unmounted
	 */
	synchronized boolean setMounted(String fullAgentName, boolean mounted) {
		AgentRecord agent = fAgents.get(fullAgentName);
		if (agent.fUnmounted == !mounted) {
			return true;
		}
		if (!mounted && agent.fPostOffice != null) {
			return false;
		}
		agent.fUnmounted = !mounted;
		fOut.println("Agent " + (mounted ? "mounted: " : "unmounted: ") + fullAgentName);
		fMountListeners.forEach(listener -> listener.accept(fullAgentName, mounted));
		return true;
	}

	public synchronized boolean isConnected(String fullAgentName) {
		AgentRecord agent = fAgents.get(fullAgentName);
		return agent != null && agent.fPostOffice != null;
	}

	/**
	 * @return the metric names the agent reported
	 */
	public synchronized List<String> getMetricNames(String fullAgentName) {
		AgentRecord agent = fAgents.get(fullAgentName);
		return agent == null ? Collections.<String>emptyList() : new ArrayList<String>(agent.fMetrics.keySet());
	}

	/**
	 * @return the totals of the metric over the timeslices received, or null if the agent never reported it
	 */
	public synchronized MetricTotals getMetric(String fullAgentName, String metricName) {
		AgentRecord agent = fAgents.get(fullAgentName);
		MetricTotals totals = agent == null ? null : agent.fMetrics.get(metricName);
		return totals == null ? null : totals.copy();
	}

	/**
	 * @return the data of each timeslice received, oldest first, by agent, of the agents and metrics (the attribute
	 *         URLs, Resource:Metric) that the expressions match
	 */
	public synchronized Map<String, List<AgentMetricData>> getMetricData(Pattern agents, Pattern metrics) {
		Map<String, List<AgentMetricData>> data = new LinkedHashMap<String, List<AgentMetricData>>();
		for (AgentRecord agent : fAgents.values()) {
			if (agents.matcher(agent.fName).matches()) {
				List<AgentMetricData> matching = new ArrayList<AgentMetricData>();
				for (AgentMetricData binding : agent.fTimesliceData) {
					if (metrics.matcher(binding.getAgentMetric().getAttributeURL()).matches()) {
						matching.add(binding);
					}
				}
				data.put(agent.fName, matching);
			}
		}
		return data;
	}

	/**
	 * Tells the listener of each timeslice that comes from now on (while the store's lock is held: it must not wait).
	 */
	void addTimesliceListener(BiConsumer<String, AgentMetricData[]> listener) {
		fTimesliceListeners.add(listener);
	}

	/**
	 * Tells the listener of each batch of transaction traces that comes from now on (while the store's lock is held).
	 */
	void addTransactionListener(BiConsumer<String, TransactionComponentData[]> listener) {
		fTransactionListeners.add(listener);
	}

	/**
	 * Tells the listener of each dynamic instrumentation status that comes from now on (while the store's lock is held).
	 */
	void addStatusListener(Consumer<String> listener) {
		fStatusListeners.add(listener);
	}

	/**
	 * Tells the listener of each agent that connects or disconnects from now on (while the store's lock is held).
	 */
	void addConnectionListener(Consumer<String> listener) {
		fConnectionListeners.add(listener);
	}

	/**
	 * Tells the listener of each agent that is unmounted or mounted from now on (while the store's lock is held).
	 */
	void addMountListener(BiConsumer<String, Boolean> listener) {
		fMountListeners.add(listener);
	}

	/**
	 * @return the metrics the agent reported, in the order they first came
	 */
	public synchronized List<AgentMetric> getAgentMetrics(String fullAgentName) {
		Map<String, AgentMetric> metrics = new LinkedHashMap<String, AgentMetric>();
		AgentRecord agent = fAgents.get(fullAgentName);
		for (AgentMetricData binding : agent == null ? Collections.<AgentMetricData>emptyList() : agent.fTimesliceData) {
			metrics.putIfAbsent(binding.getAgentMetric().getAttributeURL(), binding.getAgentMetric());
		}
		return new ArrayList<AgentMetric>(metrics.values());
	}

	/**
	 * @return the address and socket type the agent connected with last, or nulls
	 */
	public synchronized String[] getConnection(String fullAgentName) {
		AgentRecord agent = fAgents.get(fullAgentName);
		return agent == null ? new String[2] : new String[] { agent.fIpAddress, agent.fSocketType };
	}

	/**
	 * @return the transaction traces (and the events the agent sends as traces) the agent reported, oldest first
	 */
	public synchronized List<TransactionComponentData> getTransactions(String fullAgentName) {
		AgentRecord agent = fAgents.get(fullAgentName);
		return agent == null ? Collections.<TransactionComponentData>emptyList()
				: new ArrayList<TransactionComponentData>(agent.fTransactions);
	}

	/**
	 * An agent that registered with the stand-in.
	 */
	static final class AgentRecord {
		private String fName;
		private String fIpAddress;
		private String fSocketType;
		/** the post office the agent is connected from, null while it is not **/
		private PostOfficeSpecifier fPostOffice;
		/** the agent's control channel, null until it registered **/
		private IAsyncAgentControlChannel fControl;
		private int fDynamicInstrumentationStatus;
		/** taken out of the agents the consoles see (unmounted) until mounted again or it connects **/
		private boolean fUnmounted;
		private int[] fTraceFilterTypes = new int[0];
		private final Map<String, MetricTotals> fMetrics = new LinkedHashMap<String, MetricTotals>();
		private final List<AgentMetricData> fTimesliceData = new ArrayList<AgentMetricData>();
		private final List<TransactionComponentData> fTransactions = new ArrayList<TransactionComponentData>();
		private final Map<String, List<Object>> fAppMapData = new LinkedHashMap<String, List<Object>>();
		/** what the server shut off: the agent's reporting, metrics (attribute URLs), resources (paths) **/
		private boolean fShutoff;
		private final Set<String> fShutoffMetrics = new HashSet<String>();
		private final Set<String> fShutoffResources = new HashSet<String>();
		/** the control channel that was last sent the shutoffs **/
		private IAsyncAgentControlChannel fShutoffsSentTo;

		private AgentRecord(String name) {
			fName = name;
		}

		String getName() {
			return fName;
		}
	}

	/**
	 * A metric's values summed over the timeslices received.
	 */
	public static final class MetricTotals {
		private int fTimeslices;
		private long fDataPointCount;
		private double fValueSum;
		private double fWeightedValueSum;
		private double fMinimum = Double.NaN;
		private double fMaximum = Double.NaN;
		private String fLastValue;

		private void add(IMetricDataValue value) {
			fTimeslices++;
			fLastValue = value.getValueAsString();
			if (!value.hasDataPoints()) {
				return;
			}
			double number = value.getValueAsDouble(0);
			fDataPointCount += value.getDataPointCount();
			fValueSum += number;
			fWeightedValueSum += number * value.getDataPointCount();
			double min = value.getMinAsDouble(number);
			double max = value.getMaxAsDouble(number);
			fMinimum = Double.isNaN(fMinimum) ? min : Math.min(fMinimum, min);
			fMaximum = Double.isNaN(fMaximum) ? max : Math.max(fMaximum, max);
		}

		private MetricTotals copy() {
			MetricTotals copy = new MetricTotals();
			copy.fTimeslices = fTimeslices;
			copy.fDataPointCount = fDataPointCount;
			copy.fValueSum = fValueSum;
			copy.fWeightedValueSum = fWeightedValueSum;
			copy.fMinimum = fMinimum;
			copy.fMaximum = fMaximum;
			copy.fLastValue = fLastValue;
			return copy;
		}

		/** @return the number of timeslices that held the metric */
		public int getTimeslices() {
			return fTimeslices;
		}

		/** @return the data points of all timeslices, e.g. the calls an average response time was taken over */
		public long getDataPointCount() {
			return fDataPointCount;
		}

		/** @return the values of all timeslices added up, e.g. the responses of all intervals */
		public double getValueSum() {
			return fValueSum;
		}

		/** @return the mean of the values weighted by their data points, e.g. the response time over all calls */
		public double getAverage() {
			return fDataPointCount == 0 ? Double.NaN : fWeightedValueSum / fDataPointCount;
		}

		public double getMinimum() {
			return fMinimum;
		}

		public double getMaximum() {
			return fMaximum;
		}

		public String getLastValue() {
			return fLastValue;
		}
	}
}
