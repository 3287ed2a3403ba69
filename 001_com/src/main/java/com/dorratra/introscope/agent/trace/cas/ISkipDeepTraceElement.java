package com.dorratra.introscope.agent.trace.cas;

/**
 * this interface is for tagging only no operational markers extending that IF, result to skipping the deep trace for a flow.,
 * 
 */
public interface ISkipDeepTraceElement {
}
