/*
 * Check the controller consults before recording; returning false skips recording for the thread
 * owning the given stack.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace;

import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack;

public interface TraceRecordingFilter {
	boolean shouldRecordTrace(HighPerformanceIntelligenceStackElementVirtualStack threadLocalDeepStack);
}
