package com.dorratra.introscope.agent.intelligent.entrypoint;

import com.dorratra.introscope.agent.intelligent.detection.RecordingData;
import com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace.StackTraceRepository;

/**
 * The entry point recording state of a thread. Its traces go to the shared StackTraceRepository,
 * which the entry point candidate finder drains.
 */
public class EntryPointRecordingData extends RecordingData {

	/**
	 * The last trace this thread had accepted.
	 */
	private volatile StackTraceElement[] lastTrace;

	@Override
	public boolean acceptTrace(StackTraceElement[] trace) {
		boolean added = StackTraceRepository.add(trace);
		if (added) {
			lastTrace = trace;
		}
		return added;
	}

	@Override
	public StackTraceElement[] getTrace() {
		return lastTrace;
	}
}
