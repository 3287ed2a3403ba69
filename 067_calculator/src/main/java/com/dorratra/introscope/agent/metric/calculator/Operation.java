package com.dorratra.introscope.agent.metric.calculator;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.gatherer.IGatherer;

/**
 * Abstract class for an operation that processes the input metric, produces and output metric
 */
public abstract class Operation {

    protected Object[] resultTokens;
    protected String resultMetricPattern;
    /**
     * Not serialized; must be attached through setService before recordResult stores anything.
     */
    protected transient CalculatorService service;
    protected boolean debug;

    public Operation() {
    }

    public Operation setResultMetric(String metric) {
        this.resultMetricPattern = metric;
        this.resultTokens = MetricPatternUtils.parseMetricPattern(resultMetricPattern);

        return this;
    }

    public Operation setService(CalculatorService service) {
        this.service = service;
        return this;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean value) {
        this.debug = value;
    }

    /**
     * Accepts a target resource that onsists of the string values substituted instead of the "$" numbers in the pattern, e.g. for pattern
     * "Resources$1|Host$2|Response Time" variables provided: vars = String[] { "A", "B"}:
     *
     * @param vars
     */
    public abstract IMetricDataValue invoke(String[] vars);

    /**
     * Records the result of the operation to the data store
     *
     * @param vars
     * @param result
     */
    protected void recordResult(String[] vars, IMetricDataValue result) {
        // Recording is skipped unless both a result pattern and a service are set.
        if ((resultTokens != null) && (service != null)) {
            //store the result metric only if the operation indicates it
            String metric = MetricPatternUtils.resolveMetric(resultTokens, vars);
            CalculatorService.OutputMetric oMetric = service.getOutputMetric(metric);
            // The first result for a resolved path creates its output metric; later results are
            // fed into that metric's gatherer.
            if (oMetric == null) {
                oMetric = new CalculatorService.OutputMetric(result);
                service.putOutputMetric(metric, oMetric);
            } else {
                IGatherer gatherer = oMetric.getGatherer();
                try {
                    gatherer.acceptValueNonSync(result);
                } catch (IncompatibleTypesException e) {
                    // A type clash is logged and the value dropped, but the last-seen cache below
                    // is still updated.
                    service.getFeedback().debug(service.getModule(), "Metric aggregation error: ", e);
                }
            }
            AgentMetric m = null;
            try {
                m = AgentMetric.getAgentMetric(metric, result.getType());
            } catch (BadlyFormedNameException e) {
                // On a badly formed name m stays null and is still passed to
                // updateLastSeenMetricCache.
                service.getFeedback().debug(service.getModule(), "Metric creation error: ", e);
            }

            service.updateLastSeenMetricCache(m);
        }
    }

    /**
     * For interval counters the calculated value becomes the data point count, e.g. value 12 gives
     * count 12; other types keep the summed count.
     */
    protected long fixDataPointCount(int type, long dataPointCount, long value) {
        //for an interval counter the value after calculating the result is the data point count
        if (TypeInquisitor.isIntervalCounter(type)) {
            return value;
        } else {
            return dataPointCount;
        }
    }
}
