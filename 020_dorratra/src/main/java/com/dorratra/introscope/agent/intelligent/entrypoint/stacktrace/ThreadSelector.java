package com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace;

import com.dorratra.introscope.agent.intelligent.detection.BaseCandidateFinder;
import com.dorratra.introscope.agent.intelligent.detection.RecordingData;
import com.dorratra.introscope.agent.intelligent.detection.TraceRecordingFilter;
import com.dorratra.introscope.agent.intelligent.detection.TraceRecordingListener;
import com.dorratra.introscope.agent.intelligent.entrypoint.EntryPointCandidateFinder;
import com.dorratra.introscope.agent.intelligent.entrypoint.EntryPointDetectionConfiguration;

/**
 * This class is responsible for making a decision on whether a stack trace
 * should be recorded for a thread. After a thread records a trace, its
 * selection id is set so that a certain number of runs must pass before the
 * thread qualifies for recording again.
 * 
 */
public class ThreadSelector implements TraceRecordingFilter, TraceRecordingListener {

    // the number of runs to pass before reconsidering the thread for entry
    // point detection again
    private volatile int numberIntervalsToElapse = EntryPointDetectionConfiguration.getNumberIntervalsToElapse();
    /**
     * Run numbers come from the entry point candidate finder, which is shared by every thread.
     */
    private final BaseCandidateFinder finder = EntryPointCandidateFinder.getInstance();

    private ThreadSelector() {

    }

    /**
     * Since this is a TraceRecordingFilter, it answers one single question.
     * Should this recording data that is associated with a thread be qualified
     * for recording
     * 
     * @param threadLocalData
     *            the recording data of the current thread
     * @return <code>true</code> if the data should be recorded, <code>false</code>
     *         otherwise
     */
    @Override
    public boolean shouldRecordTrace(RecordingData threadLocalData) {

        int runNumber = finder.currentRunNumber();

        // A thread qualifies once the current run reaches its selection id. After resetSelectionId
        // sets the id to 0, any run number of 0 or more qualifies.
        return isQualifiedForRun(runNumber, threadLocalData.getRunSelectionId());
    }

    private boolean isQualifiedForRun(int runNumber, int runSelectionId) {
        return runNumber >= runSelectionId;
    }

    @Override
    public void notifyOnRecording(RecordingData threadLocalData) {
        // For example, a recording in run 10 with 3 intervals to elapse sets the id to 13, so the
        // thread can record again from run 13 on.
        int nextRuncount = finder.currentRunNumber() + numberIntervalsToElapse;

        threadLocalData.setRunSelectionId(nextRuncount);
    }

    /**
     * Setter for numberIntervalsToElapse
     * 
     * @param numberIntervalsToElapse
     *            the numberIntervalsToElapse to set
     */
    public void setNumberIntervalsToElapse(int numberIntervalsToElapse) {
        // A new value affects only recordings made after this call. Ids already set keep their old
        // target run.
        this.numberIntervalsToElapse = numberIntervalsToElapse;
    }
    
    public void resetSelectionId(RecordingData threadLocalData) {
        threadLocalData.setRunSelectionId(0);
    }

    public static ThreadSelector getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {

        private static final ThreadSelector INSTANCE = new ThreadSelector();
    }
}
