/*
 * One node of a per-thread call tree: its method key, how many samples passed through it, their
 * summed CPU nanoseconds, and children keyed by method.
 */
package com.ca.apm.agent.jmxclient.thread;

import java.util.HashMap;
import java.util.Map;

public class ThreadMonStackTraceModel {
    public String method;
    public int count;
    public long cpuTime; // In nanoseconds
    public Map<String, ThreadMonStackTraceModel> children;

    public ThreadMonStackTraceModel(String method) {
        this.children = new HashMap<String, ThreadMonStackTraceModel>();
        this.method = method;
        this.count = 0;
        this.cpuTime = 0;
    }
}
