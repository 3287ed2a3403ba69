package com.dorratra.introscope.agent.intelligent.entrypoint.apis;

import java.util.List;

/**
 * Narrows a trace before the rules run on it; returns the elements kept.
 */
public interface StackTraceFilter {

	IndexAwareTraceElement[] filter(IndexAwareTraceElement[] trace);

	IndexAwareTraceElement[] filter(List<IndexAwareTraceElement> traceElements);
}
