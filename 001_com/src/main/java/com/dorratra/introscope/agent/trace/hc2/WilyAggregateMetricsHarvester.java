package com.dorratra.introscope.agent.trace.hc2;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IChildRead;
import com.dorratra.introscope.agent.trace.cas.IEditableTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IMetricHolder;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.SetElement;
import com.dorratra.introscope.agent.trace.cas.impl.AChildReadEditorStack;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.util.clock.MasterClock;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Harvests the metrics of the transaction structure once a timeslice: the repositories shared
 * through the global gatherer map, those of the tracers' private metric holders, and those that
 * transaction elements keep in their own metric maps. Each repository is read once per harvest,
 * which takes its interval data out, and its value is reported under every metric it gathers for
 * that the agent has not shut off (IAgent_isMetricShutOff: the server's shutoffs, or its reporting).
 */
class WilyAggregateMetricsHarvester {

	private static final AgentMetricData[] kNoData = new AgentMetricData[0];

	/**
	 * The end of the last harvested timeslice; 0 before the first harvest.
	 */
	private long fLastHarvestTime;

	/**
	 * @return the metric data of the timeslice since the last harvest, never null.
	 */
	synchronized AgentMetricData[] doHarvest(IAgent agent) {
		if (agent == null) {
			return kNoData;
		}
		long now = MasterClock.currentTimeMillis();
		Frequency frequency = Frequency.kDefaultSystemFrequency;
		long start = (fLastHarvestTime == 0) ? now - frequency.getPeriodInMilliseconds() : fLastHarvestTime;
		fLastHarvestTime = now;

		WilyTransactionStructure structure = WilyTransactionStructure.getInstance();
		List result = new ArrayList();
		Map harvested = new IdentityHashMap();

		for (Iterator i = structure.iterateOverGlobalGatherer(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			harvestRepository(agent, (IRepository) entry.getValue(), ((AAgentMetricArray) entry.getKey()).getMetrics(), start, now, frequency, harvested, result);
		}
		for (Iterator i = structure.privateMetricHolder.iterator(); i.hasNext();) {
			Object holder = i.next();
			if (holder instanceof IMetricHolder) {
				harvestHolder(agent, (IMetricHolder) holder, start, now, frequency, harvested, result);
			}
		}
		AChildReadEditorStack stack = new AChildReadEditorStack();
		IChildRead read = stack.getEditor();
		ITransactionElement root = structure.getRoot();
		if (root != null) {
			stack.push(root);
		}
		while (!stack.isEmpty()) {
			ITransactionElement element = stack.pop();
			if (element instanceof SetElement) {
				element = ((SetElement) element).element;
			}
			if (element instanceof IMetricHolder) {
				harvestHolder(agent, (IMetricHolder) element, start, now, frequency, harvested, result);
			}
			if (element.hasChildren() && element instanceof IEditableTransactionElement) {
				((IEditableTransactionElement) element).offerChildrenForRead(read);
			}
		}
		return (AgentMetricData[]) result.toArray(new AgentMetricData[result.size()]);
	}

	/**
	 * While the agent does not report, the repositories are still read, so per interval data does
	 * not pile up and bounds are reset; the data read is dropped.
	 */
	void doCleanup(IAgent agent) {
		doHarvest(agent);
	}

	private void harvestHolder(IAgent agent, IMetricHolder holder, long start, long end, Frequency frequency, Map harvested, List result) {
		Iterator metrics = holder.getMetrics();
		while (metrics != null && metrics.hasNext()) {
			Object next = metrics.next();
			if (next instanceof Map.Entry) {
				Map.Entry entry = (Map.Entry) next;
				if (entry.getKey() instanceof IRepository && entry.getValue() instanceof AgentMetric[]) {
					harvestRepository(agent, (IRepository) entry.getKey(), (AgentMetric[]) entry.getValue(), start, end, frequency, harvested, result);
				}
			}
		}
	}

	private void harvestRepository(IAgent agent, IRepository repository, AgentMetric[] metrics, long start, long end, Frequency frequency, Map harvested, List result) {
		if (repository == null || metrics == null || harvested.containsKey(repository)) {
			return;
		}
		harvested.put(repository, repository);
		if (repository.isShutOff() || !repository.shouldBeHarvested()) {
			return;
		}
		ISharedElement element = repository.read();
		if (element == null) {
			return;
		}
		for (int i = 0; i < metrics.length; i++) {
			AgentMetric metric = metrics[i];
			if (metric == null || metric == AgentMetric.kNullAgentMetric || agent.IAgent_isMetricShutOff(metric)) {
				continue;
			}
			ATimeslicedValue value = toTimeslicedValue(metric.getAttributeType(), start, end, element);
			if (value != null) {
				result.add(new AgentMetricData(metric, frequency, value));
			}
		}
	}

	/**
	 * An average is reported as the average of its data points; any other element as its value.
	 * An element without data points in the timeslice gives a zero value.
	 */
	static ATimeslicedValue toTimeslicedValue(int type, long start, long end, ISharedElement element) {
		long count = element.getCount();
		if (count == 0) {
			return ATimeslicedValue.createZeroValue(type, start, end);
		}
		long value = (element instanceof AverageMetricGathererWrapper) ? ((AverageMetricGathererWrapper) element).getAverage() : element.getValue();
		if (TypeInquisitor.isInteger(type)) {
			return new IntegerTimeslicedValue(type, start, end, BlameStackSnapshot.kEmptyBlameStackSnapshot, count, (int) value, (int) element.getMinimum(), (int) element.getMaximum());
		}
		if (TypeInquisitor.isLong(type)) {
			return new LongTimeslicedValue(type, start, end, BlameStackSnapshot.kEmptyBlameStackSnapshot, count, false, value, element.getMinimum(), element.getMaximum());
		}
		return null;
	}
}
