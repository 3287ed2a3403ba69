/*
 * Records the calling thread's stack into the shared repository when the recording controller
 * grants a slot, then tells the controller's listeners so the thread is held back in later runs.
 * One lazily created instance is shared by all callers. record asks the controller first, then
 * captures and stores the trace and may log it. It swallows any exception so the instrumented
 * caller keeps running.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace;

import com.dorratra.introscope.agent.TraceRecorder;
import com.dorratra.introscope.agent.intelligent.entrypoint.EntryPointDetectionConfiguration;
import com.dorratra.introscope.agent.intelligent.entrypoint.Logger;
import com.dorratra.introscope.agent.intelligent.entrypoint.common.Utils;
import com.dorratra.util.feedback.SeverityLevel;

import java.util.concurrent.atomic.AtomicInteger;

public class StackTraceRecorder implements TraceRecorder {	
	
	private final  int MAX_MESSAGES_TO_LOG = 10;
	/**
	 * Counts failures across all threads; only the first ten are logged, so a recurring fault
	 * cannot flood the log.
	 */
	private  AtomicInteger loggedMsgsCounter = new AtomicInteger(0);
	
	private StackTraceRecorder() {
	}
	
	public boolean record()  {
		
		boolean traceRecorded = false;
		
		try{
			if(!StackTraceRecordingController.shouldRecordStackTrace()) {
				return traceRecorded;
			}
			
			recordTraceInternal();
			
			// Runs only after the trace is stored; if capture throws, listeners are not notified,
			// though the slot claimed by shouldRecordStackTrace stays counted.
			StackTraceRecordingController.notifyRecordingListeners();
			
			traceRecorded = true;
			
		}catch(Exception e) {
			
			if(loggedMsgsCounter.getAndIncrement() < MAX_MESSAGES_TO_LOG) {
				Logger.logMessage("Error in StackTraceRecorder while recording stack trace",SeverityLevel.ERROR);
				Logger.logDebugMessage(e.getMessage(), e);
			}
			
		}
		
		return traceRecorded;
	}
	
	private void recordTraceInternal() {
		Logger.logDebugMessage("StackTraceRecorder: Recording trace in repository");
		
		// The array begins with the Thread.getStackTrace frame and the recorder's own frames;
		// AgentElementsFilter drops the capture frame and leading frames matching its packages
		// when the trace is wrapped.
		StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
		
		StackTraceRepository.add(traceElements);
		
		logTraceIfEnabled(traceElements);
	}
	
	private void logTraceIfEnabled(StackTraceElement[] traceElements) {
		// The trace string is built only when trace logging and the stack-trace logging setting
		// are both on.
		if(Logger.isTraceEnabled()   && EntryPointDetectionConfiguration.shouldLogStackTraces() ) {
			String traceAsString = Utils.getStringRepresentationOfTrace(traceElements);
			Logger.logTraceMessage("Stack Trace: \n" + traceAsString);
		}
	}
	
	/**
	 * The holder class defers construction until getInstance first runs, and class initialization
	 * makes that creation happen once.
	 */
	private static class SingletonHolder {
		private final static StackTraceRecorder INSTANCE = new StackTraceRecorder();
	}
	
	public static StackTraceRecorder getInstance(){
		return SingletonHolder.INSTANCE;
	}

	
}
