/*
 * Spaces out recordings per thread by storing, in each thread's virtual stack, the first run
 * number at which it may be recorded again. The controller asks shouldRecordTrace before recording
 * and calls notifyOnRecording after one, so together they limit how often each thread is recorded
 * across runs of CandidateFinder.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace;

import com.dorratra.introscope.agent.intelligent.entrypoint.CandidateFinder;
import com.dorratra.introscope.agent.intelligent.entrypoint.EntryPointDetectionConfiguration;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack;

public class ThreadSelector implements TraceRecordingFilter , TraceRecordingListener {
	
	/**
	 * Read from configuration when the singleton is created; later changes arrive only through
	 * setNumberIntervalsToElapse.
	 */
	private volatile int numberIntervalsToElapse=
			EntryPointDetectionConfiguration.getNumberIntervalsToElapse();
	
	private ThreadSelector(){}

	@Override
	public boolean shouldRecordTrace(
			HighPerformanceIntelligenceStackElementVirtualStack threadLocalDeepStack) {

		int runNumber = CandidateFinder.currentRunNumber();
		
		return isQualifiedForRun(runNumber,threadLocalDeepStack.getRunSelectionId());
		
	}
	
	private boolean isQualifiedForRun(int runNumber, int runSelectionId){
		// A selection id of 0 means the thread was never recorded or was reset, so it qualifies;
		// otherwise it qualifies once the current run reaches the id.
		if(runSelectionId !=0 ){
			if(runNumber < runSelectionId){
				return false;
			}
		}
		return true;
	}

	@Override
	public void notifyOnRecording(
			HighPerformanceIntelligenceStackElementVirtualStack threadLocalDeepStack) {
		// Example: a recording in run 7 with 3 intervals sets the id to 10, so the thread is
		// refused in runs 7 to 9 and qualifies again in run 10.
		threadLocalDeepStack.setRunSelectionId( CandidateFinder.currentRunNumber() + numberIntervalsToElapse);
	}
	
	public void setNumberIntervalsToElapse(int numberIntervalsToElapse){
		this.numberIntervalsToElapse = numberIntervalsToElapse;
	}
	
	public void resetSelection(HighPerformanceIntelligenceStackElementVirtualStack threadLocalDeepStack){
		threadLocalDeepStack.setRunSelectionId(0);
	}
		
	private static class SingletonHolder {
		private final static ThreadSelector INSTANCE = new ThreadSelector();
	}
	
	public static ThreadSelector getInstance(){
		return SingletonHolder.INSTANCE;
	}
}
