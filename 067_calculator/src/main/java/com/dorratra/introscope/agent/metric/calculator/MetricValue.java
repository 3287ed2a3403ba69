package com.dorratra.introscope.agent.metric.calculator;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;

/**
 * Returns the value of the given metric, given the specific substitution variables
 */
public class MetricValue extends Operation {
    final Object[] inputTokens;
    final String inputMetricPattern;
    final boolean removeSourceMetric;

    public MetricValue(String metric) {
        this(metric, false);
    }

    public MetricValue(String metric, boolean removeSourceMetric) {
        this.inputMetricPattern = metric;
        this.inputTokens = MetricPatternUtils.parseMetricPattern(inputMetricPattern);
        this.removeSourceMetric = removeSourceMetric;
    }

    /**
     * @see Operation#invoke(String[])
     */
    public IMetricDataValue invoke(String[] vars) {
        String metricPath = MetricPatternUtils.resolveMetric(inputTokens, vars);

        //check to see if this metric must be removed from the metrics sent out
        if (removeSourceMetric) {
            // Registered before the lookup, so the source metric is marked for removal even when
            // its value turns out to be missing.
            service.addRemovedMetric(metricPath);
        }

        IMetricDataValue metricValue = service.getInputMetric(metricPath);
        if (metricValue == null && isDebug()) {
            service.getFeedback().debug(CalculatorService.kModule, "Missing operation input metric: " + metricPath);
        }

        // Null when the input metric is absent; a UnaryOperation wrapping this then returns null
        // and records nothing.
        return metricValue;
    }

}
