/*
 * Holds one concurrent map from string keys to long values, shared across the whole process.
 */
package com.dorratra.introscope.epagent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public  interface IStaleMetricsProcessor
{
    public static Map<String, Long> allMetrics = new ConcurrentHashMap<String, Long>();
}
