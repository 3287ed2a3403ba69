/*
 * Base for agent-side managers that turn one harvested timeslice into reporting-queue entries.
 * reportTimeslice adds blamed called-metric bindings and merges duplicate type-385 bindings
 * through getAllBindings. For a nonzero timeslice type, it then either runs the calculator service
 * and stale-metric removal and queues everything under no agent name, or, once the bridge flag is
 * set, splits bindings and dead metrics by the bridge prefix of their first segment. In that case
 * it queues the plain ones and hands each bridge group to the subclass. Subclasses supply the
 * queue, bridge reporting and feedback module; the bridge-metric cache, its clamp and the stale
 * metric service are static and shared.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.ConcurrentAgentMetricPool;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stalemetric.StaleMetricService;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.blame.BlameStackToCalledMetricConverter;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.util.ArrayUtilities;
import com.dorratra.util.adt.ConcurrentStripLockByKey;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ServerConnectionManager {

	/**
	 * Chooses between the plain and the bridge-splitting reporting paths in reportTimeslice.
	 */
	private final AtomicBoolean isAgentBridgeInitialized = new AtomicBoolean(false);

	/**
	 * Bridge metric name to AgentMetric, shared by all managers; emptied whenever it grows past
	 * sMetricClampSize.
	 */
	private static final Map sNamedAgentBridgeMetricCache = new ConcurrentHashMap();
	/**
	 * Starts at 10000 and is replaced by the pool's clamp (or 50000) after the first clearing.
	 */
	private static int sMetricClampSize = 10000;

	/**
	 * Keyed by bridge name, the text after the routing prefix in a metric's first segment.
	 */
	private final ConcurrentHashMap<String, NamedAgentBridgeInfo> fNamedAgentBridges = new ConcurrentHashMap<String, NamedAgentBridgeInfo>();

	public static final String kBridgeRoutingPrefix = "!BRIDGE!";

	private static StaleMetricService fStaleMetricsService = null;

	private final IModuleFeedbackChannel fFeedbackChannel;

	private final BlameStackToCalledMetricConverter fMetricConverter;

	private IAgent fAgent;

	private final ConcurrentStripLockByKey lockByKey = new ConcurrentStripLockByKey();

	public ServerConnectionManager(IModuleFeedbackChannel feedback) {
		fFeedbackChannel = feedback;
		fMetricConverter = BlameStackToCalledMetricConverter.getInstance();
	}

	/**
	 * Caches the agent once found; while none is available it returns null and tries again on the
	 * next call.
	 */
	protected IAgent getAgent() {
		try {
			if (fAgent == null) {
				fAgent = AgentShim.getAgent();
			}
		} catch (AgentNotAvailableException e) {
			// no agent
		}
		return fAgent;
	}

	protected boolean isSpecialCaseTimeslice(ATimeslicedValue val) {
		return val.getType() == 385;
	}

	/**
	 * Merges bindings whose value has type code 385 and whose metric repeats: the first occurrence
	 * keeps its slot and later ones are set to null in the caller's array, so the input is
	 * changed. Example: [A1, B, A2] with A special becomes [agg(A1,A2), B] followed by the called
	 * bindings. A metric seen only once is kept unchanged. With no merges, both arrays are simply
	 * appended.
	 */
	protected AgentMetricData[] getAllBindings(AgentMetricData[] timeslicedBindings, AgentMetricData[] calledBindings) {
		// Collapse multiply occurring objects!

		Map metricToTimeslices = null;
		AgentMetricData[] result = null;
		int nAggregatedAway = 0;
		for (int i = 0; i < timeslicedBindings.length; i++) {
			// find timesliced values of desired type
			ATimeslicedValue val = timeslicedBindings[i].getTimeslicedValue();
			if (isSpecialCaseTimeslice(val)) {
				// create the map lazily, only when needed
				if (metricToTimeslices == null) {
					metricToTimeslices = new HashMap(2);
				}
				AgentMetric metric = timeslicedBindings[i].getAgentMetric();
				CachedTimesliceInfo info = (CachedTimesliceInfo) metricToTimeslices.get(metric);
				if (info == null) {
					info = new CachedTimesliceInfo(i, timeslicedBindings[i], val.getClass());
					metricToTimeslices.put(metric, info);
				} else {
					nAggregatedAway++;
					timeslicedBindings[i] = null;
				}
				info.timeslices.add(val);
			}
		}

		if (nAggregatedAway == 0) {
			result = (AgentMetricData[]) ArrayUtilities.append(timeslicedBindings, calledBindings,
					AgentMetricData.class);
		} else {
			// have to aggregate results
			Iterator it = metricToTimeslices.values().iterator();
			while (it.hasNext()) {
				CachedTimesliceInfo info = (CachedTimesliceInfo) it.next();
				ATimeslicedValue newVal = info.aggregate();
				AgentMetricData newData = new AgentMetricData(info.metric.getAgentMetric(),
						info.metric.getFrequency(), newVal);
				timeslicedBindings[info.position] = newData;
			}
			// Each merge nulled exactly one slot, so this is the count of non-null timesliced
			// entries left.
			int timesliceLength = timeslicedBindings.length - nAggregatedAway;
			int newSize = timesliceLength + calledBindings.length;
			result = new AgentMetricData[newSize];
			int destIndex = 0;
			for (int i = 0; i < timeslicedBindings.length; i++) {
				if (timeslicedBindings[i] != null) {
					result[destIndex++] = timeslicedBindings[i];
				}
			}
			System.arraycopy(calledBindings, 0, result, destIndex, calledBindings.length);
		}
		return result;
	}

	/**
	 * When timesliceType is 0, called metrics and aggregation are still computed but nothing is
	 * queued.
	 */
	protected void reportTimeslice(AgentMetricData[] timeslicedBindings, AgentMetric[] deadMetrics, int timesliceType) {
		List<AgentMetric> deadMetricsList = new ArrayList<AgentMetric>();

		getFeedbackChannel().trace(getModule(), "reportTimeslice, timeslice type =" + timesliceType);

		// add called metrics!
		AgentMetricData[] calledMetricBindings = fMetricConverter
				.generateBlamedMetricBindingsNonSync(getFeedbackChannel(), timeslicedBindings);
		if (deadMetrics != null && deadMetrics.length > 0) {
			deadMetricsList.addAll(Arrays.asList(deadMetrics));
		}

		AgentMetricData[] allbindings = null;
		try {
			allbindings = getAllBindings(timeslicedBindings, calledMetricBindings);
		} catch (Exception e) {
			fFeedbackChannel.error("An error occurred while filtering metrics");
			fFeedbackChannel.verbose(e);
			allbindings = (AgentMetricData[]) ArrayUtilities.append(timeslicedBindings, calledMetricBindings,
					AgentMetricData.class);
		}

		if (timesliceType != 0) {
			if (getIsAgentBridgeInitialized().get()) {
				// This path gets the raw dead-metric array; the plain path below uses the list,
				// which the calculator service can extend.
				reportTimeslicesForNamedAgentBridges(allbindings, deadMetrics, timesliceType);
			} else {
				allbindings = getAgentMetricData(allbindings, deadMetricsList);
				if (fStaleMetricsService != null) {
					try {
						fStaleMetricsService.removeStaleMetrics(allbindings);
					} catch (Exception exp) {
						fFeedbackChannel.warn("Failed to remove stale metrics: " + exp.toString());
					}
				}

				addToReportingQueue(null, timesliceType, deadMetricsList, allbindings, null);
			}
		}
	}
	

	/**
	 * Routes each binding either to regularBindings or to a per-bridge list keyed by the text
	 * after the routing prefix. A routed binding gets a metric renamed to the attribute URL with
	 * the first segment and the one character after it removed. For example, a first segment of 11
	 * characters keeps the URL from index 12. Bindings with no segments count as regular.
	 */
	static Map separateMetricBindingArrays(AgentMetricData[] bindings, List regularBindings)
			throws BadlyFormedNameException {
		Map bindingsMap = new HashMap();
		for (int i = 0; i < bindings.length; i++) {
			AgentMetricData b = bindings[i];
			if (b.getAgentMetricPrefix().getSegmentCount() > 0) {
				String firstSegment = b.getAgentMetricPrefix().getSegment(0);
				if (firstSegment.startsWith(kBridgeRoutingPrefix)) {
					String name = firstSegment.substring(kBridgeRoutingPrefix.length());
					List l = (List) bindingsMap.get(name);
					if (l == null) {
						l = new ArrayList(100);
						bindingsMap.put(name, l);
					}
					AgentMetric nm = getAgentBridgeMetric(
							b.getAgentMetric().getAttributeURL().substring(firstSegment.length() + 1),
							b.getAttributeType());
					AgentMetricData nb = new AgentMetricData(nm, b.getFrequency(), b.getDataValue());
					l.add(nb);
				} else {
					regularBindings.add(b);
				}
			} else {
				regularBindings.add(b);
			}
		}
		return bindingsMap;
	}

	/**
	 * Splits dead metrics by agent bridge name.
	 * 
	 * @param metrics
	 * @param regularMetrics
	 * @throws BadlyFormedNameException
	 */
	static Map separateMetricArrays(AgentMetric[] metrics, List regularMetrics) throws BadlyFormedNameException {
		Map metricsMap = new HashMap();
		for (int i = 0; i < metrics.length; i++) {
			AgentMetric m = metrics[i];
			if (m.getAgentMetricPrefix().getSegmentCount() > 0) {
				String firstSegment = m.getAgentMetricPrefix().getSegment(0);
				if (firstSegment.startsWith(kBridgeRoutingPrefix)) {
					String name = firstSegment.substring(kBridgeRoutingPrefix.length());
					List l = (List) metricsMap.get(name);
					if (l == null) {
						l = new ArrayList();
						metricsMap.put(name, l);
					}
					AgentMetric nm = getAgentBridgeMetric(
							m.getAttributeURL().substring(firstSegment.length() + 1), m.getAttributeType());
					l.add(nm);
				} else {
					regularMetrics.add(m);
				}
			} else {
				regularMetrics.add(m);
			}
		}
		return metricsMap;
	}

	/**
	 * The cache is keyed by name alone, so a cached metric keeps the type it was first built with.
	 * Clearing happens only on a miss once the size exceeds the clamp.
	 */
	private static AgentMetric getAgentBridgeMetric(String name, int metricType) throws BadlyFormedNameException {
		AgentMetric m = AgentMetric.kNullAgentMetric;

		// cache the metrics so the same metric is not constantly allocated;
		// the cache is cleared once it grows past the clamp size
		if (sNamedAgentBridgeMetricCache != null) {
			m = (AgentMetric) sNamedAgentBridgeMetricCache.get(name);
			if (m == null) {
				if (sNamedAgentBridgeMetricCache.size() > sMetricClampSize) {
					sNamedAgentBridgeMetricCache.clear();
					sMetricClampSize = getMetricClampSize();
				}
				m = new AgentMetric(name, metricType);
				sNamedAgentBridgeMetricCache.put(name, m);
			}

			return m;
		} else {
			// just create a new one
			m = new AgentMetric(name, metricType);
			return m;
		}
	}
		
	/**
	 * Plain bindings are queued with no agent name, together with the plain dead metrics and any
	 * calculated dead metrics. Each bridge group goes to reportNamedAgentMetrics, whose entry
	 * argument is null when the bridge name is not registered. A bad metric name stops the
	 * remaining work and is logged at debug level only.
	 */
	private void reportTimeslicesForNamedAgentBridges(AgentMetricData[] allbindings, AgentMetric[] deadMetrics, int timesliceType) {

		try {
			ArrayList regularArray = new ArrayList(100);
			AgentMetric[] emptyArray = new AgentMetric[0];
			Map bindingsMap = separateMetricBindingArrays(allbindings, regularArray);
			Map deadMetricsMap = null;
			ArrayList regularDeadMetricArray = new ArrayList();

			if (deadMetrics != null && deadMetrics.length > 0) {
				deadMetricsMap = separateMetricArrays(deadMetrics, regularDeadMetricArray);
			}

			if (!regularArray.isEmpty()) {
				AgentMetricData[] array = (AgentMetricData[]) regularArray.toArray(new AgentMetricData[0]);
				array = getAgentMetricData(array, regularDeadMetricArray);
				addToReportingQueue(null, timesliceType, regularDeadMetricArray, array, null);

			}

			Iterator it = bindingsMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry bridgeEntry = (Map.Entry) it.next();
				String name = (String) bridgeEntry.getKey();
				List bindings = (List) bridgeEntry.getValue();
				NamedAgentBridgeInfo entry = getfNamedAgentBridges().get(name);
				reportNamedAgentMetrics(timesliceType, deadMetricsMap, name, bindings, entry);
			}
		} catch (BadlyFormedNameException e) {
			getFeedbackChannel().debug(getModule(), "Failed to build metric name: " + e.getMessage());
			getFeedbackChannel().debug(e);
		}
	}
	
	/**
	 * A bridge with no dead metrics in the map gets a fresh empty list, so getAgentMetricData
	 * always has a list to extend.
	 */
	protected void reportQualifiedAgentMetrics(int timesliceType, Map deadMetricsMap, String name, List bindings, String qualifiedAgent) {
		AgentMetricData[] array = (AgentMetricData[]) bindings.toArray(new AgentMetricData[0]);
		List deadList = deadMetricsMap != null ? (List) deadMetricsMap.get(name) : null;
		if (deadList == null) {
			deadList = new ArrayList();
		}
		array = getAgentMetricData(array, deadList);
		addToReportingQueue(name, timesliceType, deadList, array, qualifiedAgent);
	}

	/**
	 * Without an agent or calculator service, the array is returned unchanged. Otherwise the array
	 * is replaced by the processed timeslice, and newly dead calculated metrics are appended to
	 * the caller's deadList.
	 */
	private AgentMetricData[] getAgentMetricData(AgentMetricData[] array, List deadList) {
		IAgent agent = getAgent();
		IAgentMetricCalculatorService calcService = agent != null ? agent.IAgent_getAgentCalculatorService() : null;
		if (calcService != null) {
			array = calcService.processTimeslice(array);
			AgentMetric[] deadCalculatedMetrics = calcService.computeDeadMetrics();
			if (deadCalculatedMetrics != null && deadCalculatedMetrics.length > 0) {
				deadList.addAll(Arrays.asList(deadCalculatedMetrics));
			}
		}
		return array;
	}
	

	/**
	 * Should we send data to the server.
	 */
	public boolean shouldSendData() {
		return true;
	}

	// query the metric pool for its clamp size, falling back to 50000
	private static int getMetricClampSize() {
		AgentMetric.IAgentMetricPool pool = AgentMetric.getAgentMetricPool();
		int clamp = 50000;
		if (pool instanceof ConcurrentAgentMetricPool) {
			int value = ((ConcurrentAgentMetricPool) pool).getMetricClamp();
			if (value > 0)
				clamp = value;
		}
		return clamp;
	}

	protected abstract void connectNamedAgentBridge(NamedAgentBridgeInfo bridgeInfo);

	/**
	 * Report AgentMetricData for Named Agent Bridges
	 * 
	 * @param timesliceType
	 * @param deadMetricsMap
	 * @param name
	 * @param bindings
	 * @param entry
	 */
	protected abstract void reportNamedAgentMetrics(int timesliceType, Map deadMetricsMap, String name, List bindings,
			NamedAgentBridgeInfo entry);
	
	/**
	 * Add AgentMetricData to the queue for reporting
	 * 
	 * @param fActualAgentName Actual Agent which sent metrics if provided
	 * @param timesliceType 
	 * @param deadMetricsList List of dead Metrics
	 * @param allbindings All bindings for reporting
	 * @param qualifiedAgent Qualified agent name
	 */
	protected abstract boolean addToReportingQueue(String fActualAgentName, int timesliceType, List<AgentMetric> deadMetricsList, AgentMetricData[] allbindings, String qualifiedAgent);

	protected abstract Module getModule();

	IModuleFeedbackChannel getFeedbackChannel() {
		return fFeedbackChannel;
	}

	public static StaleMetricService getStaleMetricsService() {
		return fStaleMetricsService;
	}

	public static void setStaleMetricsService(StaleMetricService service) {
		fStaleMetricsService = service;
	}

	// encapsulates information cached for timeslice aggregation. Timeslices
	// only get aggregated when they're the same (types are the same and
	// agent metrics are the same).
	private static class CachedTimesliceInfo {
		List timeslices = new ArrayList(2);
		int position;
		AgentMetricData metric;
		Class specificType;

		CachedTimesliceInfo(int position, AgentMetricData metric, Class specificType) {
			this.position = position;
			this.metric = metric;
			this.specificType = specificType;
		}

		/**
		 * Asserts that the first occurrence was an IntegerTimeslicedValue; values of any other
		 * class are skipped during summing.
		 */
		ATimeslicedValue aggregate() {
			Assertion.wilyAssert(specificType.equals(IntegerTimeslicedValue.class), "Illegal type: can't aggregate");
			return aggregateIntVals();
		}

		/**
		 * Combines the collected values: the latest start, the latest stop, summed point counts
		 * and values, the overall minimum and maximum, and absent only if every value was absent.
		 * Example: values 3 and 5 with min/max 1/3 and 2/5 give 8 with min 1 and max 5. The type
		 * comes from the last integer value seen.
		 */
		IntegerTimeslicedValue aggregateIntVals() {
			long startTime = 0;
			long endTime = 0;
			long dataPointCount = 0;
			boolean dataIsAbsent = true;
			int val = 0;
			int min = Integer.MAX_VALUE;
			int max = Integer.MIN_VALUE;
			IntegerTimeslicedValue example = null;

			Iterator it = timeslices.iterator();
			while (it.hasNext()) {
				Object obj = it.next();
				if (obj instanceof IntegerTimeslicedValue) {
					IntegerTimeslicedValue iVal = (IntegerTimeslicedValue) obj;
					example = iVal;
					if (iVal.getStartTimestampInMillis() > startTime) {
						startTime = iVal.getStartTimestampInMillis();
					}
					if (iVal.getStopTimestampInMillis() > endTime) {
						endTime = iVal.getStopTimestampInMillis();
					}
					dataPointCount += iVal.getDataPointCount();
					dataIsAbsent &= iVal.dataIsAbsent();
					val += iVal.getValue();
					min = Math.min(min, iVal.getMinimum());
					max = Math.max(max, iVal.getMaximum());
				}
			}
			return new IntegerTimeslicedValue(example.getType(), startTime, endTime,
					BlameStackSnapshot.kEmptyBlameStackSnapshot, dataPointCount, dataIsAbsent, val, min, max);
		}

	}

	/**
	 * Returns the live flag, so callers can set it to switch reportTimeslice to the bridge path.
	 */
	public AtomicBoolean getIsAgentBridgeInitialized() {
		return isAgentBridgeInitialized;
	}

	/**
	 * Returns the live map, not a copy; registrations made through it are what the bridge lookups
	 * see.
	 */
	public ConcurrentHashMap<String, NamedAgentBridgeInfo> getfNamedAgentBridges() {
		return fNamedAgentBridges;
	}

	public ConcurrentStripLockByKey getLockByKey() {
		return lockByKey;
	}
}
