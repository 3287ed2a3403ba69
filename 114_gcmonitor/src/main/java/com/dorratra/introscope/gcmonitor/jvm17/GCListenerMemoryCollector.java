/*
 * Turns the JVM's garbage-collection notifications for one collector into two agent metrics: bytes
 * reclaimed from the given heap pools, and the heap-used percentage after collections. The
 * constructor creates both accumulators only when the collector bean is a NotificationEmitter, and
 * init then registers this object as its listener. handleNotification adds to shared atomic state
 * (a reclaimed-byte total and a running average), and publishMetricValues drains that state into
 * the accumulators once per interval. turnOffMetrics unregisters the listener and then removes
 * both metrics from the factory.
 */
package com.dorratra.introscope.gcmonitor.jvm17;

import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.gcmonitor.instrumentation.ApplicationException;
import com.dorratra.introscope.gcmonitor.instrumentation.Collector;
import com.dorratra.introscope.gcmonitor.instrumentation.CollectorFactory;
import com.dorratra.introscope.gcmonitor.instrumentation.GCStatsUtils;
import com.dorratra.introscope.gcmonitor.ui.Messages;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.math.RunningLongAverage;
import com.dorratra.util.feedback.Module;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

public class GCListenerMemoryCollector implements NotificationListener, Collector {

	private static final Module module = new Module("GCMonitor"); //$NON-NLS-1$
	private static final IAgent agent = CollectorFactory.agent;

	private final GarbageCollectorMXBean collectorMXBean;
	private final MemoryMXBean memoryMXBean;
	/**
	 * Bytes reclaimed since the last publish; handleNotification adds to it and
	 * publishMetricValues resets it to zero.
	 */
	private final AtomicLong reclaimedMemory;
	/**
	 * Running average of heap percentages for the current interval; publishMetricValues swaps it
	 * to null so the next notification starts a fresh average.
	 */
	private final AtomicReference<RunningLongAverage> runningAverageRef;
	private final ILongIntervalCounterDataAccumulator memoryReclaimedAcc;
	private final IIntegerAverageDataAccumulator percentageHeapAcc;
	/**
	 * Only pools named here count toward reclaimed memory; any other pool in a notification is
	 * ignored.
	 */
	private final Set<String> heapPoolNames;

	public GCListenerMemoryCollector(GarbageCollectorMXBean bean, Set<String> heapPoolNames) {
		reclaimedMemory = new AtomicLong();
		runningAverageRef = new AtomicReference<RunningLongAverage>(new RunningLongAverage());
		collectorMXBean = bean;
		memoryMXBean = ManagementFactory.getMemoryMXBean();
		this.heapPoolNames = heapPoolNames;

		// Without notifications both accumulators stay null, and addListener uses that null to
		// skip registration.
		if (collectorMXBean instanceof NotificationEmitter) {
			String metricPrefix = getMetricPrefix(bean.getName());
			DataAccumulatorFactory daf = agent.IAgent_getDataAccumulatorFactory();
			memoryReclaimedAcc = daf.safeGetLongIntervalCounterDataAccumulator(metricPrefix
					+ getString("GCMonitorTypeViewer.MemoryReclaimed")); //$NON-NLS-1$
			percentageHeapAcc = daf.safeGetIntegerPercentageDataAccumulator(metricPrefix
					+ getString("GCMonitorTypeViewer.PercentageAfterGC")); //$NON-NLS-1$

		} else {
			agent.IAgent_getModuleFeedback().debug(module,
					"Collector '" + collectorMXBean.getName() + "' does not support notifications. 'Memory Reclaimed' and 'Percentage Heap After GC' metrics won't be reported"); //$NON-NLS-1$ //$NON-NLS-2$
			memoryReclaimedAcc = null;
			percentageHeapAcc = null;
		}
	}

	/**
	 * Returns true only when the listener was actually registered.
	 */
	public boolean init() {
		return addListener();
	}

	protected boolean addListener() {
		if (memoryReclaimedAcc != null) {
			try {
				agent.IAgent_getModuleFeedback().debug(module,
						"Adding GC event notification listener with Collector '" + collectorMXBean.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
				NotificationEmitter notifier = (NotificationEmitter) collectorMXBean;
				// With no filter, every notification from the bean arrives here, so
				// handleNotification checks the type itself.
				notifier.addNotificationListener(this, null, null);
				return true;

			} catch (Exception e) {
				agent.IAgent_getModuleFeedback().error(module, "Unable to add GC event notification listener", e); //$NON-NLS-1$
				return false;
			}
		}
		return false;
	}

	protected void removeListener() {
		try {
			agent.IAgent_getModuleFeedback().debug(module,
					"Removing GC event notification listener from Collector '" + collectorMXBean.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
			NotificationEmitter notifier = (NotificationEmitter) collectorMXBean;
			notifier.removeNotificationListener(this);

		} catch (Exception e) {
			agent.IAgent_getModuleFeedback().error(module,
					"Unable to remove GC event notification listener", e); //$NON-NLS-1$
		}
	}

	public void publishMetricValues() {
		// Reading and clearing in one atomic step means bytes added by a concurrent notification
		// fall into either this interval or the next, never neither.
		long memory = reclaimedMemory.getAndSet(0);
		if (memory > 0) { // only positive values are recorded
			memoryReclaimedAcc.ILongAggregatingDataAccumulator_recordDataPoint(memory);
		}

		// Null means no notification arrived since the last publish, so nothing is recorded. For
		// example, notifications at 40% and 60% record 50.
		RunningLongAverage currentAvg = runningAverageRef.getAndSet(null);
		if (currentAvg != null && currentAvg.getCount() > 0) {
			percentageHeapAcc.IIntegerAggregatingDataAccumulator_recordDataPoint((int) currentAvg.getSafeAverage());
		}
	}

	public void handleNotification(Notification notification, Object handback) {
		// The bean can emit other notification types; only GC notifications carry the composite
		// data parsed below.
		if (notification.getType().equals("com.sun.management.gc.notification")) {
			GarbageCollectionNotificationInfo notice = GarbageCollectionNotificationInfo
					.from((CompositeData) notification.getUserData());
			boolean traceEnabled = agent.IAgent_getModuleFeedback().isTraceEnabled(module);
			boolean debugEnabled = agent.IAgent_getModuleFeedback().isDebugEnabled(module);

			if (debugEnabled) {
				agent.IAgent_getModuleFeedback().debug(module, "Received GC event notification:" + toString(notice)); //$NON-NLS-1$
			}

			Map<String, MemoryUsage> before = notice.getGcInfo().getMemoryUsageBeforeGc();

			long reclaimed = 0;

			if (traceEnabled) {
				agent.IAgent_getModuleFeedback().trace(module, "Memory usage before GC event: " + before); //$NON-NLS-1$
				agent.IAgent_getModuleFeedback().trace(module,
						"Memory usage after GC event: " + notice.getGcInfo().getMemoryUsageAfterGc()); //$NON-NLS-1$
			}

			for (Map.Entry<String, MemoryUsage> entry : notice.getGcInfo().getMemoryUsageAfterGc().entrySet()) {
				if (heapPoolNames.contains(entry.getKey())) {
					// Used bytes before minus after for this pool. A pool that grew gives a
					// negative value that lowers the total: old 300→100 plus survivor 10→20 gives
					// 200 − 10 = 190. The pool must also appear in the before map.
					long diff = before.get(entry.getKey()).getUsed() - entry.getValue().getUsed();
					reclaimed += diff;
					if (traceEnabled)
						agent.IAgent_getModuleFeedback().trace(module,
								"Memory difference for pool " + entry.getKey() + " = " + diff + " (bytes)"); //$NON-NLS-1$
				}
			}

			if (debugEnabled) {
				agent.IAgent_getModuleFeedback().debug(module, "Total memory reclaimed:  " + reclaimed + " (bytes)"); //$NON-NLS-1$
			}

			// A zero or negative total is dropped, so the counter only grows between publishes.
			if (reclaimed > 0)
				reclaimedMemory.addAndGet(reclaimed);

			// The percentage comes from the memory bean's current heap usage at handling time, not
			// from the GC info's after-collection figures.
			int per = GCStatsUtils.getPercentageOfMemoryUsed(memoryMXBean.getHeapMemoryUsage());
			// If publishMetricValues takes the average between this swap and the set below, it
			// sees null and skips. This value is then kept for the next interval.
			RunningLongAverage ra = runningAverageRef.getAndSet(null);
			if (ra == null) {
				ra = new RunningLongAverage();
			}
			ra.combineValue(per);
			runningAverageRef.set(ra);
		}
	}

	/**
	 * Builds "<RootNode>|<CollectorsNode>|<collector name>:", to which each metric's own name is
	 * appended.
	 */
	private static String getMetricPrefix(String gcAlgorithmName) {
		String rootNode = getString("GCMonitorTypeViewer.RootNode"); //$NON-NLS-1$
		return rootNode + "|" + getString("GCMonitorTypeViewer.CollectorsNode") + "|" + gcAlgorithmName + ":"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The listener is removed first so that no notification updates the accumulators afterwards.
	 * The first failed removal throws, leaving the remaining metric in place.
	 */
	public void turnOffMetrics(DataAccumulatorFactory factory) throws ApplicationException {
		removeListener();
		ArrayList<String> metricsTobeRemoved = new ArrayList<String>();
		metricsTobeRemoved.add(memoryReclaimedAcc.IDataAccumulator_getMetric().getAttributeURL());
		metricsTobeRemoved.add(percentageHeapAcc.IDataAccumulator_getMetric().getAttributeURL());
		for (Iterator<String> iter = metricsTobeRemoved.iterator(); iter.hasNext();) {
			String metric = iter.next();
			try {
				factory.removeMetric(metric);
			} catch (BadlyFormedNameException e) {
				throw new ApplicationException(e);
			} catch (MetricNotFoundException e) {
				throw new ApplicationException(e);
			}
		}
	}

	private static String getString(String key) {
		return Messages.getString(key);
	}

	/**
	 * Only called when debug logging is enabled, to describe a received notification.
	 */
	private String toString(GarbageCollectionNotificationInfo notification) {
		return "[name = " + notification.getGcName() + ", action = " + notification.getGcAction() + //$NON-NLS-1$
				", cause = " + notification.getGcCause() + ", gcInfo = " + toString(notification.getGcInfo()) + "]"; //$NON-NLS-1$
	}

	private String toString(GcInfo info) {
		return "(id = " + info.getId() + ", startTime =" + info.getStartTime() + ", endTime = " + info.getEndTime() //$NON-NLS-1$
				+ ", duration = " + info.getDuration() + ")"; //$NON-NLS-1$
	}

}
