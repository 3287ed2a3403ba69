/*
 * Pushes each metric collected in the context to the agent, choosing a data accumulator by the
 * metric's type string, then stamps the metric's last access time and registers it in the
 * context's all-metrics map under its full path. execute stores the context and logger in fields
 * that reportMetric reads, so reportMetric only works after execute has set them. Failures inside
 * reportMetric's try block are logged and the loop moves on to the next metric.
 */
package com.ca.agent.extensions.dbmon.commands;

import com.ca.agent.extensions.dbmon.DBMonAPMMetric;
import com.ca.agent.extensions.dbmon.DBMonCommand;
import com.ca.agent.extensions.dbmon.DBMonMetricsContext;
import com.dorratra.introscope.agent.api.DataRecorderFactory;
import com.dorratra.introscope.agent.api.StringEventDataRecorder;
import com.dorratra.introscope.agent.stat.ICumulativeCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class DBMonPushMetricsToEMCommand implements DBMonCommand {
	private IModuleFeedbackChannel logger;
	private DBMonMetricsContext dbContext;
	/**
	 * Counts metrics handed to an accumulator or recorder; it is never reset, so on a reused
	 * instance the logged figure is a running total across execute calls.
	 */
	private int metricPushed;

	@Override
	public boolean execute(DBMonMetricsContext dbContext) {
		this.dbContext = dbContext;
		logger = dbContext.getAgent().IAgent_getModuleFeedback();
		// Report metrics
		if (dbContext.getApmMetrics() != null) {
			for (DBMonAPMMetric dbMonitorMetric : dbContext.getApmMetrics()) {
				// The value is turned into text by concatenation, so a null value arrives as
				// "null", which reportMetric drops.
				reportMetric(dbMonitorMetric.getMetricName(), dbMonitorMetric.getMetricType(), dbMonitorMetric.getMetricValue() + "", dbMonitorMetric);
			}
			logger.debug(DBMonMetricsContext.DBMON_MODULE, dbContext.getDbInfoSchema().getDatabaseType() +":"+dbContext.getDbInfoSchema().getHostName()+":"+dbContext.getDbInfoSchema().getInstanceName()+":"+dbContext.getDbInfoSchema().getPort() + " metric pushed:" + metricPushed);
		}
		return true;
	}

	private void reportMetric(String metricName, String metricType, String metricValue, DBMonAPMMetric apmMetric) {
		// Empty or "null" values are dropped before any path is built, so they are neither counted
		// nor get their last access time refreshed.
		if (metricValue == null || metricValue.equals("") || metricValue.equalsIgnoreCase("null")) {
			return;
		}
		try {
			String rootMetricPath = dbContext.getRootPath();
			String fullMetricName = "";
			// Example for a root-level name: root "A|B|" and name "Sessions" give "A|B:Sessions";
			// the root's last character, whatever it is, is replaced by the colon.
			if (isRootLevelMetric(metricName)) {
			    fullMetricName = rootMetricPath.substring(0, rootMetricPath.length() - 1) + ":" + metricName;
            } else {
                // Example: root "A|B|" and name "x:y|z:Count" give "A|B|x:y|z:Count", then
                // "A|B|x_y|z" plus ":Count". When the combined name holds no colon, lastIndexOf
                // gives -1, substring throws, and the catch below logs it without recording the
                // metric.
                fullMetricName = rootMetricPath + metricName;
                String stageName = fullMetricName.substring(0, fullMetricName.lastIndexOf(':'));
                String subStageName = fullMetricName.substring(fullMetricName.lastIndexOf(':'));
                // only the last colon may separate the metric name from its path
                stageName = stageName.replace(':', '_');
                fullMetricName = stageName + subStageName;
            }
			logger.debug(DBMonMetricsContext.DBMON_MODULE, "MetricName:" + fullMetricName + " Value:" + metricValue + " Type:" + metricType);
			// Numeric values are parsed as double and truncated toward zero by the cast, so "12.7"
			// records 12. A non-numeric value throws NumberFormatException, caught below, so the
			// metric is neither counted nor registered.
			if (metricType.equals("LongCounter")) {
				ILongIntervalCounterDataAccumulator accumulator = dbContext.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(fullMetricName);
				accumulator.ILongAggregatingDataAccumulator_recordDataPoint((long) Double.parseDouble(metricValue));
				metricPushed++;
			} else if (metricType.equals("CumulativeCounter")) {
				ICumulativeCounterDataAccumulator accumulator = dbContext.getAgent().IAgent_getDataAccumulatorFactory().safeGetCumulativeCounterDataAccumulator(fullMetricName);
				accumulator.ILongCounterDataAccumulator_addOnlyDelta((long) Double.parseDouble(metricValue));
				metricPushed++;
			} else if (metricType.equals("IntAverage")) {
				IIntegerAverageDataAccumulator accumulator = dbContext.getAgent().IAgent_getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(fullMetricName);
				accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint((int) Double.parseDouble(metricValue));
				metricPushed++;
			} else if (metricType.equals("LongAverage")) {
				ILongAverageDataAccumulator accumulator = dbContext.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(fullMetricName);
				accumulator.ILongAggregatingDataAccumulator_recordDataPoint((long) Double.parseDouble(metricValue));
				metricPushed++;
			} else if (metricType.equals("StringEvent")) {
			    // String events go through the static recorder factory rather than the agent's
			    // accumulator factory.
			    StringEventDataRecorder dr = DataRecorderFactory.createStringEventDataRecorder(fullMetricName);
			    dr.recordDataPoint(metricValue);
				metricPushed++;
			} else if (metricType.equals("IntFluctuatingCounter")) {
				IIntegerFluctuatingCounterDataAccumulator accumulator = dbContext.getAgent().IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(fullMetricName);
				accumulator.IIntegerCounterDataAccumulator_setValue((int) Double.parseDouble(metricValue));
				metricPushed++;
			} else if (metricType.equals("LongFluctuatingCounter")) {
				ILongFluctuatingCounterDataAccumulator accumulator = dbContext.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(fullMetricName);
				accumulator.ILongCounterDataAccumulator_setValue((long) Double.parseDouble(metricValue));
				metricPushed++;
			}
            // Reached for any type string, including an unmatched one that recorded nothing; the
            // stale-metric command compares this time to decide removal.
            apmMetric.updateLastAccessedTime(System.currentTimeMillis());
            dbContext.addDbAllMetrics(fullMetricName, apmMetric);
		} catch (Exception e) {
		    logger.error(DBMonMetricsContext.DBMON_MODULE, "", e);
		}

	}
	
	/**
	 * Root level means non-empty and free of both '|' and ':'; null or empty names take the
	 * path-joining branch.
	 */
	private boolean isRootLevelMetric(String metricName) {
	    return (metricName != null && !metricName.equals("") && !metricName.contains("|") && !metricName.contains(":"));
    }

}
