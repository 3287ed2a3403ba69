/*
 * Callback run after a trace has been recorded, letting the implementer update the recording
 * thread's per-thread state.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace;

import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack;

public interface TraceRecordingListener {
	void notifyOnRecording(HighPerformanceIntelligenceStackElementVirtualStack threadLocalDeepStack) ;
}
