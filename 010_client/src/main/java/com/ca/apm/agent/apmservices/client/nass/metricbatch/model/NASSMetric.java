package com.ca.apm.agent.apmservices.client.nass.metricbatch.model;

import java.util.Map;

/**
 * A metric as the metadata service registers it: source (e.g. "SuperDomain|host|process|agent"),
 * numeric metric type and attribute path (e.g. "Frontends|Apps:Average Response Time (ms)").
 * Equality and hash use only these three, so a metric echoed back by the service finds the one that
 * was sent; the optional attributes only feed the registration payload.
 */
public class NASSMetric {

    private String sourceName;
    private int type;
    private String attributeName;
    private transient Map<String, String> metricAttributes;

    public NASSMetric(String sourceName, int type, String attributeName) {
        this(sourceName, type, attributeName, null);
    }

    public NASSMetric(String sourceName, int type, String attributeName, Map<String, String> metricAttributes) {
        this.sourceName = sourceName;
        this.type = type;
        this.attributeName = attributeName;
        this.metricAttributes = metricAttributes;
    }

    public String getSourceName() {
        return sourceName;
    }

    public int getType() {
        return type;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public Map<String, String> getMetricAttributes() {
        return metricAttributes;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof NASSMetric)) {
            return false;
        }
        NASSMetric other = (NASSMetric) o;
        return type == other.type && equal(sourceName, other.sourceName) && equal(attributeName, other.attributeName);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + (sourceName == null ? 0 : sourceName.hashCode());
        hash = 31 * hash + (attributeName == null ? 0 : attributeName.hashCode());
        hash = 31 * hash + type;
        return hash;
    }

    @Override
    public String toString() {
        return "NASSMetric [sourceName=" + sourceName + ", type=" + type + ", attributeName=" + attributeName + "]";
    }
}
