/*
 * Publishes the recorder's metrics on a single background thread every seven seconds. Each run
 * first records the metric id cache size. It then turns every recorded metric into a request under
 * one fixed path, resets each metric for the next interval and sends the batch through
 * APMServicesSustainability. The count of requests sent is recorded after sending, so it goes out
 * in the following run's batch.
 */
package com.ca.apm.agent.apmservices.client.sustainability;

import com.ca.apm.agent.apmservices.client.metadata.register.MetricRegistrar;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.MetricRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class PublishSustainabilityMetric implements Runnable {

    private static PublishSustainabilityMetric publishSupportabilityMetric = new PublishSustainabilityMetric();

    private static ScheduledThreadPoolExecutor executor = null;

    /**
     * Prefix of every published name; each name from SustainabilityMetricConstant begins with '|'
     * or ':' to join onto it.
     */
    private static final String path = "Agent Stats|Sustainability|APM Services Client";

    public static void initPublisher() {
        if (executor == null) {
            executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    // Daemon thread, so the schedule does not keep the JVM alive at shutdown.
                    t.setDaemon(true);
                    return t;
                }
            });
            // The first run comes after 500 ms, then one every 7000 ms; only a call made while
            // executor is still null schedules.
            executor.scheduleAtFixedRate(publishSupportabilityMetric, 500, 7000, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void run() {

        // Recorded before the loop so the current cache size goes out in this same batch.
        SustainabilityRecorder.putMetric(SustainabilityMetricConstant.REGISTER_METRICID_CACHE_SIZE, MetricRegistrar.getCount());

        List<MetricRequest> metricRequestList = new ArrayList<>();
        for (com.ca.apm.agent.apmservices.client.sustainability.SustainabilityMetric m : SustainabilityRecorder.getMetricMap().values()) {

            double value = m.getValue().get();

            // -1 marks a metric with no data point since its last reset and is sent as 0. The
            // value goes out as a double string such as "0.0".
            if (value == -1) {
                value = 0;
            }

            metricRequestList.add(new MetricRequest(path + m.getName(), getMetricType(m.getStatistic()), "" + value));

            // Resetting after reading starts the next interval empty, so SUM totals cover one
            // interval each.
            m.setValue(-1);
            m.setDataPointCount(0);
        }

        try {
            APMServicesSustainability.sendBatchMetric(metricRequestList);
        } catch (Exception e) {
            // A failed send must not stop the schedule; the next interval sends again.
        }

        SustainabilityRecorder.putMetric(SustainabilityMetricConstant.NUMBER_OF_SUSTAINABILITY_METRIC_SENT, metricRequestList.size());

    }

    private String getMetricType(String statistic) {

        // Any statistic other than SUM or AVG, including an unknown one, maps to LongCounter.
        String metricType = "LongCounter";

        if ("SUM".equals(statistic)) {
            metricType = "PerIntervalCounter";
        } else if ("AVG".equals(statistic)) {
            metricType = "LongAverage";
        } else if ("COUNT".equals(statistic)) {
            metricType = "LongCounter";
        }
        return metricType;
    }

    private static void resetMetrics() {
        for (com.ca.apm.agent.apmservices.client.sustainability.SustainabilityMetric m : SustainabilityRecorder.getMetricMap().values()) {
            m.setValue(-1);
            m.setDataPointCount(0);
        }
    }

}
