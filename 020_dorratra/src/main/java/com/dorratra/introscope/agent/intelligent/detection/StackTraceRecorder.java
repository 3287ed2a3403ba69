/*
 * Drives per-thread stack trace recording for exit points and then entry points through one shared
 * singleton. Each thread lazily gets its own wrapper holding an entry and an exit RecordingData,
 * and the exit data is registered with ExitPointCandidateFinder when the wrapper is built.
 * record() runs the exit recorder first, then the entry recorder, and lets the entry recorder use
 * the exit data as its trace source only when the exit step recorded. Any Throwable is caught and
 * logged for at most ten failures, and the call then returns false.
 */
package com.dorratra.introscope.agent.intelligent.detection;

import com.dorratra.introscope.agent.TraceRecorder;
import com.dorratra.introscope.agent.intelligent.entrypoint.EntryPointRecordingData;
import com.dorratra.introscope.agent.intelligent.entrypoint.Logger;
import com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace.EntryPointStackTraceRecorder;
import com.dorratra.introscope.agent.intelligent.exitpoint.ExitPointCandidateFinder;
import com.dorratra.introscope.agent.intelligent.exitpoint.ExitPointRecordingData;
import com.dorratra.introscope.agent.intelligent.exitpoint.stacktrace.ExitPointStackTraceRecorder;
import com.dorratra.introscope.probebuilder.extension.instrument.intelligent.IntelligentInstrumentationService;
import com.dorratra.util.feedback.SeverityLevel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton for recording stack traces.
 */
public class StackTraceRecorder implements TraceRecorder {
	
	/**
	 * Cap on error log lines, shared by all threads because the singleton holds one counter.
	 */
	private final int MAX_MESSAGES_TO_LOG = 10;
	/**
	 * Checked with getAndIncrement, so the failures that read 0 through 9 are logged and later
	 * failures are silent.
	 */
	private AtomicInteger loggedMsgsCounter = new AtomicInteger(0);
	
	/**
	 * Both recorders are shared by every thread; per-thread state travels in the RecordingData
	 * passed to record.
	 */
	private final ConditionalTraceRecorder entryPointTraceRecorder = new EntryPointStackTraceRecorder();
	private final ExitPointStackTraceRecorder exitPointTraceRecorder = new ExitPointStackTraceRecorder();


	/**
	 * Private so that the only instance is the one SingletonHolder creates.
	 */
	private StackTraceRecorder() {
	}

	
	/**
	 * Returns true when either recorder recorded; it never throws, because failures turn into
	 * false.
	 */
	@Override
	public boolean record() {
		try {
			int FIRST_BIT = 31;
			// When the service reports this mask bit set, the call returns before the thread-local
			// wrapper is touched, so no per-thread data is created.
			if (IntelligentInstrumentationService.isMaskSet(FIRST_BIT)) {
				return false;
			}
			
			// The first call on a thread builds the wrapper through initialValue, which also
			// registers that thread's exit data with the candidate finder.
			RecordingDataWrapper dataWrapper = threadLocalWrapper.get();
			RecordingData entryPointData = dataWrapper.getEntryPointRecordingData();
			RecordingData exitPointData = dataWrapper.getExitPointRecordingData();
		
			boolean recorded = false;
			
			// The exit recorder must run first because its result decides which provider the entry
			// recorder receives.
			recorded |= exitPointTraceRecorder.record(exitPointData, NOOP_TRACE_PROVIDER);
			// The exit point data is passed as trace provider only when it recorded something
			recorded |= entryPointTraceRecorder.record(entryPointData, recorded ? exitPointData : NOOP_TRACE_PROVIDER );

			return recorded;
		} catch (Throwable e) {
			// Counts every failure, including Errors caught as Throwable, whether or not it gets
			// logged.
			if (loggedMsgsCounter.getAndIncrement() < MAX_MESSAGES_TO_LOG) {
				Logger.logMessage("Error in StackTraceRecorder while recording stack trace", SeverityLevel.ERROR);
				Logger.logDebugMessage(e.getMessage(), e);
			}
			return false;
		}
	}
	
	// Holder Pattern for Singleton
	private static class SingletonHolder {
		/**
		 * Created during holder class initialisation on the first getInstance call, which the JVM
		 * runs once.
		 */
		private static final StackTraceRecorder	INSTANCE	= new StackTraceRecorder();
	}


	public static StackTraceRecorder getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	// Holder class for entry point and exit point RecordingData objects

    private static class RecordingDataWrapper {
	    /**
	     * Fixed layout: index 0 holds entry point data and index 1 holds exit point data.
	     */
	    private final RecordingData[] dataArray;
	    
	    public RecordingDataWrapper() {
		    ExitPointRecordingData exitPointData = new ExitPointRecordingData();
			ExitPointCandidateFinder candidateFinder = ExitPointCandidateFinder.getInstance();
			// Registration happens once per wrapper, which means once per thread as long as the
			// ThreadLocal keeps the value.
			candidateFinder.registerRecordingData(exitPointData);

			dataArray = new RecordingData[2];
			dataArray[0] = new EntryPointRecordingData(); 
		    dataArray[1] = exitPointData;
	    }
	    
	    public RecordingData getEntryPointRecordingData() {
		    return dataArray[0];
	    }
	    
	    public RecordingData getExitPointRecordingData() {
		    return dataArray[1];
	    }
    }
	
	private static class RecordingDataWrapperThreadLocal extends ThreadLocal<RecordingDataWrapper> {
		public RecordingDataWrapper initialValue() {
			return new RecordingDataWrapper();
		}
	}
	
	/**
	 * Static, so all callers on one thread see the same wrapper whether they go through record or
	 * the static getters.
	 */
	private static final RecordingDataWrapperThreadLocal threadLocalWrapper = new RecordingDataWrapperThreadLocal();
	
	/**
	 * An on-demand, thread local recording data.
	 */
	public static RecordingData getEntryPointRecordingData() {
		// Creates the calling thread's wrapper on demand, with the same registration side effect
		// as record.
		return threadLocalWrapper.get().getEntryPointRecordingData();
	}
	
	public static RecordingData getExitPointRecordingData() {
		return threadLocalWrapper.get().getExitPointRecordingData();
	}
	
	public ConditionalTraceRecorder getEntryPointStackTraceRecorder() {
		return entryPointTraceRecorder;
	}
	
	public ExitPointStackTraceRecorder getExitPointStackTraceRecorder() {
		return exitPointTraceRecorder;
	}
	
	/**
	 * Static shortcut that goes through getInstance, so it returns the same recorder that record
	 * uses.
	 */
	public static ConditionalTraceRecorder getEntryPointRecorder() {
		return StackTraceRecorder.getInstance().getEntryPointStackTraceRecorder(); 
	}

	public static ExitPointStackTraceRecorder getExitPointRecorder() {
		return StackTraceRecorder.getInstance().getExitPointStackTraceRecorder(); 
	}

	/**
	 * Its trace is null; record passes it when no trace from another recorder is to be shared.
	 */
	public static final StackTraceProvider NOOP_TRACE_PROVIDER = new StackTraceProvider() {
		public StackTraceElement[] getTrace() { return null; }
	};

}
