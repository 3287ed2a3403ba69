package com.dorratra.introscope.agent.grizzly.imdg.agent.data;

import com.dorratra.introscope.agent.grizzly.imdg.data.GridKey;

/**
 * The one key of the cluster's metric-report map: the member that owns it reports the cluster-wide
 * probe counts, so exactly one member does.
 */
public final class MetricReportKey implements GridKey {

    private static final long serialVersionUID = 1L;

    private static final MetricReportKey INSTANCE = new MetricReportKey();

    private final String name = "ClusterMetricReport";

    private MetricReportKey() {
    }

    public static MetricReportKey getInstanceKey() {
        return INSTANCE;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MetricReportKey && name.equals(((MetricReportKey) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "MetricReportKey [" + name + "]";
    }
}
