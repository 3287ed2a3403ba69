/*
 * Yields Metric.getName for $metric. Every instance has the name "metric", so all instances
 * compare equal.
 */
package com.dorratra.introscope.spec.server.metriclabel;

import com.dorratra.introscope.spec.metric.Metric;

public class MetricExtractor extends Extractor
{
    public MetricExtractor()
    {
        super("metric");
    }

    @Override
    public String extract(Metric m)
    {
        return m.getName();
    }
}
