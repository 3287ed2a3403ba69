/*
 * Generates synthetic metric names and sends them through a client service for load testing.
 * createNUniqueMetricPath crosses numbered folder attributes with metric names and stops once the
 * requested count is reached. initPublisher schedules SendMetric once a minute; each run generates
 * 100000 metrics and sends them as one batch. main only builds a list and prints its size.
 */
package com.ca.apm.agent.apmservices.client.test;

import com.ca.apm.agent.apmservices.client.api.APMServicesClientAPI;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.MetricRequest;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.NASSMetric;
import com.ca.apm.agent.apmservices.client.service.APMServicesClientAPIService;
import com.dorratra.introscope.agent.IAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DataGenerator {

    private static final String METRIC_ATTR_NAME = "testFolder|subFolder:";
    private static final String METADATA_ATTR_TYPE_VAL = "257";

    private String sourceName;

    public DataGenerator(String sourceName) {

        this.sourceName = sourceName;

    }

    /**
     * number/2, at least 1, sizes both the attribute list and the name list, so the product
     * usually exceeds number. For number 10, 5 attributes and 4 names give 20 pairs, cut off at
     * 10. For number 1, 1 attribute but 0 names, so the list comes back empty.
     */
    public List<NASSMetric> createNUniqueMetricPath(long number, long source) {

        List<NASSMetric> metricList = new LinkedList<>();

        long atrribute = number/2;
        atrribute = atrribute != 0 ? atrribute : 1;
        List<String> atrributes = getNPermutedMetricAttr(atrribute, METRIC_ATTR_NAME);
        List<String> csvMetricNames = getNPermutedMetricNames(atrribute);

        long counter = 0;
        for (String a : atrributes) {
            for (String m : csvMetricNames) {
                metricList.add(createMetric(a, m));
                ++counter;
                // Returns from inside both loops as soon as number metrics exist, without
                // finishing the current attribute.
                if (counter >= number) {
                    return metricList;
                }
            }
        }

        return metricList;
    }



    /**
     * Returns 2 × (metricSize/2) names, so an odd size yields one fewer: 5 gives 4.
     */
    private List<String> getNPermutedMetricNames(long metricSize) {
        List<String> result = new LinkedList<>();
        /*metricSize/2 = unique-metric*/
        /*metricSize/2 = metric-shared with other host*/
        for(int i = 0; i<metricSize/2; i++) {
            // Appending the current time makes these names differ between runs, while the second
            // loop's names are the same every run.
            result.add("Test Metric"+i+""+System.currentTimeMillis());
        }

        for(int i = 0; i<metricSize/2; i++) {
            result.add("Test Metric"+i);
        }
        return result;
    }

    /**
     * Create the metric object to be used as the recollect.
     *
     * @param attribute
     *            The attribute value of the metric.
     * @param metricName
     *            Name of the metric.
     */
    private NASSMetric createMetric(String attribute, String metricName) {

        // The full name is attribute plus metric name, for example "0testFolder|0subFolder:Test
        // Metric0".
        return new NASSMetric(this.sourceName, 257, attribute + metricName);
    }

    /**
     * source needs at least four '|'-separated parts, and hosts and agents must be non-zero or the
     * division throws. For number 10 with 2 hosts and 2 agents, 10/4 gives 2 processes and 2 × 2 ×
     * 2 = 8 paths such as "SuperDomain|0myHost|0myProcess|0myAgent1".
     */
    private List<String> getNPermutedSource(long number, String source, int hosts, int agents) {
        ArrayList<String> result = new ArrayList<>();

        String domain = source.split("\\|")[0];
        String sHost = source.split("\\|")[1];
        String sProcess = source.split("\\|")[2];
        String sAgent = source.split("\\|")[3];

        long host = hosts;
        long process = number / (agents * hosts);
        process = process != 0 ? process : 1;
        long agent = agents;

        int counter = 0;
        StringBuilder path = new StringBuilder();
        for (long h = 0; h < host; ++h) {
            for (long p = 0; p < process; ++p) {
                for (long a = 0; a < agent; ++a) {
                    ++counter;
                    path.append(domain).append("|").append(h).append(sHost).append("|").append(p).append(sProcess)
                            .append("|").append(a).append(sAgent);
                    result.add(path.toString());
                    path.setLength(0);
                    if (counter >= number) {
                        return result;
                    }
                }
            }
        }

        return result;
    }

    /**
     *
     * @param number
     *            The number of attributes to permute
     * @param metricAtrr
     *            The metric attribute value.
     */
    private List<String> getNPermutedMetricAttr(long number, String metricAtrr) {
        ArrayList<String> result = new ArrayList<>();

        // metricAtrr must contain a '|', otherwise the split has no second part.
        String sF1 = metricAtrr.split("\\|")[0];
        String sF2 = metricAtrr.split("\\|")[1];

        // Lays the entries out on a grid whose first side is floor(sqrt(number)) and whose second
        // side takes the remainder: 5 gives 2 × 3, cut off after 5 paths, and 500000 gives 707 ×
        // 858.
        long folder1 = (long)Math.sqrt(number);
        long folder2 = folder1 + (number-(folder1*folder1));

        int counter = 0;
        StringBuilder path = new StringBuilder();
        for (long f1 = 0; f1 < folder1; ++f1) {
            for (long f2 = 0; f2 < folder2; ++f2) {
                    ++counter;
                    // f1 = 0 and f2 = 2 give "0testFolder|2subFolder:".
                    path.append(f1).append(sF1).append("|").append(f2).append(sF2);
                    result.add(path.toString());
                    path.setLength(0);
                    if (counter >= number) {
                        return result;
                    }
                }
            }
        return result;
    }

    /**
     * Holder class, so the executor is created only when initPublisher first touches INSTANCE.
     */
    private static class ExecutorInstanceHolder {
        private static final ScheduledThreadPoolExecutor INSTANCE = new ScheduledThreadPoolExecutor(1);
    }
    public static void initPublisher(IAgent agent) {
        // Every call schedules another task on the same single thread, first after one minute.
        ExecutorInstanceHolder.INSTANCE.scheduleAtFixedRate(new SendMetric(agent), 1, 1, TimeUnit.MINUTES);
    }

    public static class SendMetric implements Runnable {
        private static final String METRIC_SOURCE_NAME = "SuperDomain|myHost|myProcess|myAgent1";
        /**
         * Static, so every SendMetric instance uses the agent from the most recent constructor
         * call.
         */
        private static IAgent agent;
        public SendMetric(IAgent agent) {
            this.agent = agent;
        }

        @Override
        public void run() {
            DataGenerator dataGenerator = new DataGenerator(METRIC_SOURCE_NAME);
            // 100000 yields 50000 attributes and 50000 names, so the result is every name under
            // the first two attributes.
            List<NASSMetric> metricList = dataGenerator.createNUniqueMetricPath(100000, 1);
            sendTestMetrics(metricList);
            System.out.println("Custom metric generator ... finished");
        }

        private void sendTestMetrics(List<NASSMetric> metricList) {
            List<MetricRequest> requestList = new ArrayList<>();

            for (NASSMetric metric : metricList) {
                // Every generated metric goes out as a LongCounter with value "2.0".
                requestList.add(new MetricRequest(metric.getAttributeName(), "LongCounter", "2.0"));
            }

            // A new client service is built on every run, with the fixed module string.
            APMServicesClientAPI apmServicesClientAPI = new APMServicesClientAPIService(agent, "dummy agent");
            apmServicesClientAPI.sendBatchMetric(requestList);
        }
    }

    public static void main(String args[]) {
        String METRIC_SOURCE_NAME = "SuperDomain|myHost|myProcess|myAgent1";
        DataGenerator dataGenerator = new DataGenerator(METRIC_SOURCE_NAME);
        try {
            // 1000000 yields 500000 attributes and 500000 names, so the printed size is 1000000.
            List<NASSMetric> metricList = dataGenerator.createNUniqueMetricPath(1000000, 1);
            System.out.println("size :: "+metricList.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
