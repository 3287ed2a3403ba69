package com.dorratra.introscope.agent.metric.calculator;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;

/**
 * 
 * The {MetricValue} operation will return the value of the input metric. This will be either provided directly in by
 * the Agent, or calculated by a previous calculation step.
 * 
 * If there is no data associated with this metric, then null is returned.
 *
 */
public class MetricValue extends Operation {

    final String inputMetricPattern;

    final Object[] inputTokens;

    final boolean removeSourceMetric;

    public MetricValue(String metric) {
        this(metric, false);
    }

    /**
     * A malformed pattern leaves the tokens null, so the resolved path is null on every invoke.
     */
    public MetricValue(String metric, boolean removeSourceMetric) {
        this.inputMetricPattern = metric;
        this.inputTokens = MetricPatternUtils.parseMetricPattern(inputMetricPattern);
        this.removeSourceMetric = removeSourceMetric;
    }

    @Override
    public IMetricDataValue invoke(String[] vars) {
        String metricPath = MetricPatternUtils.resolveMetric(this.inputTokens, vars);
        // The path is marked for removal before lookup, even if no such metric exists.
        if (removeSourceMetric) {
            service.addRemovedMetric(metricPath);
        }
        // Agent input is looked up first, then outputs produced by earlier operations.
        IMetricDataValue metricValue = service.getInputMetric(metricPath);

        if (metricValue == null && isDebug()) {
            service.getFeedback().debug(CalculatorService.kModule, "Missing operation input metric: " + metricPath);
        }

        return metricValue;
    }

}
