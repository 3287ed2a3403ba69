/*
 * Decides, per thread, whether a stack trace may be recorded, and keeps the shared count of
 * recordings. The checks run in a fixed order and return on the first refusal. The count only
 * drops through resetRecordingsCounter, so it caps recordings until that is called. The limit can
 * be changed at any time through the volatile field.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace;

import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack;
import com.dorratra.introscope.probebuilder.extension.instrument.intelligent.IntelligentInstrumentationService;

import java.util.concurrent.atomic.AtomicInteger;

public class StackTraceRecordingController {

	private volatile static int maxRecordingsPerInterval = 5;
	private static final AtomicInteger numberRecordings = new AtomicInteger(0);
	private static final ThreadSelector threadSelector = ThreadSelector.getInstance();
	
	public static boolean shouldRecordStackTrace() {
		
		if(IntelligentInstrumentationService.isMaskSet(127)) {
			return false;
		}
		
		HighPerformanceIntelligenceStackElementVirtualStack threadLocalDeepStack = HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocal();

		if(threadLocalDeepStack.isFrontendCandidateMarked()) {
			return false;
		}
		
		// This early read avoids incrementing once the cap is reached, but two threads can both
		// pass it.
		if(numberRecordings.get() >= maxRecordingsPerInterval) {
			return false;
		}
		
		if(!threadSelector.shouldRecordTrace(threadLocalDeepStack)) {
			return false;
		}
		
		if(isThreadTraced(threadLocalDeepStack)) {
			return false;
		}
		
		// The increment is the real claim: with a cap of 5 and a count of 4, two racing threads
		// get 5 (true) and 6 (false), so the count may pass the cap while the number of true
		// results does not.
		if(numberRecordings.incrementAndGet() <= maxRecordingsPerInterval) {
			return true;
		}
		
		return false;
	}

	private static boolean isThreadTraced(HighPerformanceIntelligenceStackElementVirtualStack threadLocalDeepStack){
		return threadLocalDeepStack.isMyTracingOn();
	}

	/**
	 * Called after a successful recording so ThreadSelector pushes this thread's next eligible run
	 * forward.
	 */
	public static void notifyRecordingListeners(){
		HighPerformanceIntelligenceStackElementVirtualStack threadLocalDeepStack = HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocal();
		threadSelector.notifyOnRecording(threadLocalDeepStack);
	}

	public static int getRecordingsCount() {
		return numberRecordings.get();
	}

	public static void resetRecordingsCounter() {
		numberRecordings.set(0);
	}
	
	public static void setStackTracesLimitPerInterval(int limit){
		maxRecordingsPerInterval = limit;
	}
}
