package com.dorratra.introscope.epagent.http;

import java.util.List;

/**
 * The JSON payload of a metric feed: host, process and agent it is meant for, and its metrics,
 * e.g. <code>{"host":"h","metrics":[{"type":"IntCounter","name":"A|B:C","value":"5"}]}</code>.
 */
class MetricFeedBundle extends FeedBundle
{
    private List<MetricInfo> metrics;

    MetricFeedBundle() {}

    /**
     * @return the metrics, or null if the payload has none
     */
    public List<MetricInfo> getMetrics()
    {
        return metrics;
    }

    /**
     * One metric of a feed.
     */
    static class MetricInfo
    {
        private String type;
        private String name;
        private String value;

        MetricInfo() {}

        public String getType() { return type; }

        public String getName() { return name; }

        public String getValue() { return value; }
    }
}
