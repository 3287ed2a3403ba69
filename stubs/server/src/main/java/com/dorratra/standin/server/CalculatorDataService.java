/*
 * The server's stand-in: the calculator data manager of the server (not in this repo), which answers queries of the
 * data of a calculator (the management module editor's preview of a calculator, dashboards' graphs of it). It is no
 * part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.CalculatorDataQuery;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.ESECalculatorDescriptor;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.PostOffice;

import java.io.PrintStream;
import java.util.Collections;
import java.util.DoubleSummaryStatistics;
import java.util.List;

/**
 * A calculator's data: for each timeslice of the metrics its metric grouping matches (a metric data query,
 * {@link MetricDataService}, of the grouping's metric specifier narrowed to the query's agent lens), one value of
 * its output metric, their sum, average, minimum or maximum as its operation says. Its output metric's agent is the
 * custom metric agent unless it names one. A calculator without an output metric has no data.
 */
final class CalculatorDataService {

	private final ConstructStateService fCalculators;
	private final MetricDataService fMetricData;

	CalculatorDataService(PostOffice po, SessionManagerService sessions, AgentDataStore store, ConstructStateService calculators,
			MetricGroupingDataService groupings, PrintStream out) {
		fCalculators = calculators;
		fMetricData = new MetricDataService(po, sessions, store,
				query -> groupings.getMetricSpecifier(getCalculator(query).getMetricGroupingID(), ((CalculatorDataQuery) query).getAgentLens()),
				(query, timeslice) -> calculate(getCalculator(query), timeslice), out);
	}

	void executeAsyncQuery(SessionToken token, CalculatorDataQuery query, AsyncMetricDataResultSet buffer)
			throws ConnectionException, IllegalSessionException, ConstructNotFoundException {
		fMetricData.executeAsyncQuery(token, query, buffer);
	}

	private ESECalculatorDescriptor getCalculator(MetricDataQuery query) throws ConstructNotFoundException {
		for (IConstruct calculator : fCalculators.getConstructs()) {
			if (calculator.getConstructID().equals(((CalculatorDataQuery) query).getCalculatorID())) {
				return (ESECalculatorDescriptor) calculator.getESEDescriptor();
			}
		}
		throw new ConstructNotFoundException("Calculator_Noun");
	}

	private static List<MetricData> calculate(ESECalculatorDescriptor calculator, List<MetricData> timeslice) {
		Metric output;
		try {
			AgentName agent = calculator.getTargetAgent() != null ? calculator.getTargetAgent()
					: AgentName.getAgentName(AgentService.kSuperDomain, "Custom Metric Host (Virtual)", "Custom Metric Process (Virtual)",
							"Custom Metric Agent (Virtual)");
			output = Metric.getMetric(agent, calculator.getCorrectlyTypedMetric().getAgentMetric());
		} catch (BadlyFormedNameException e) {
			return Collections.emptyList();
		}
		DoubleSummaryStatistics values = timeslice.stream().mapToDouble(data -> data.getDataValue().getValueAsDouble(0)).summaryStatistics();
		double[] byOperation = { values.getSum(), values.getAverage(), values.getMin(), values.getMax() };
		IMetricDataValue first = timeslice.get(0).getDataValue();
		return Collections.singletonList(new MetricData(output, timeslice.get(0).getFrequency(),
				new LongTimeslicedValue(output.getAgentMetric().getAttributeType(), first.getStartTimestampInMillis(),
						first.getStopTimestampInMillis(), null, Math.round(byOperation[calculator.getOperationCookie() - 1]))));
	}
}
