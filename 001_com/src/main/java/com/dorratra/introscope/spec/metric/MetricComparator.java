/*
 * Orders Metric objects by comparing their full metric URLs as strings, through one shared
 * comparator instance that holds no state.
 */
package com.dorratra.introscope.spec.metric;

import java.util.Comparator;

public final class MetricComparator implements Comparator
{
    private static final MetricComparator sComparator = new MetricComparator();

    public static MetricComparator getComparator()
    {
        return sComparator;
    }

    private MetricComparator()
    {
    }

    public int compare(Object pO1, Object pO2)
    {
        // Both arguments are cast to Metric, so passing any other type throws ClassCastException.
        com.dorratra.introscope.spec.metric.Metric vm1 = (com.dorratra.introscope.spec.metric.Metric) pO1;
        com.dorratra.introscope.spec.metric.Metric vm2 = (com.dorratra.introscope.spec.metric.Metric) pO2;
        String name = vm1.getMetricUrl();
        String name2 = vm2.getMetricUrl();
        // String.compareTo is case-sensitive, so "A|x" sorts before "a|x".
        return name.compareTo(name2);
    }
    
    public boolean equals (Object obj)
    {
    	// With no state, every MetricComparator counts as equal, and the fixed hashCode agrees
    	// with this.
    	return (obj instanceof MetricComparator);
    }
    
    public int hashCode ()
    {
    	return 0x11;
    }

}
