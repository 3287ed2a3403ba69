/*
 * Selects which threads may record exit point stack traces and counts their recordings. When a
 * thread is first considered, it asks the shared ticket master for a ticket. A thread that got one
 * may then record until its own count reaches the per-thread limit. The count is raised through
 * `notifyOnRecording` after each successful recording.
 */
package com.dorratra.introscope.agent.intelligent.exitpoint.stacktrace;

import com.dorratra.introscope.agent.intelligent.detection.BaseCandidateFinder;
import com.dorratra.introscope.agent.intelligent.detection.RecordingData;
import com.dorratra.introscope.agent.intelligent.detection.TraceRecordingFilter;
import com.dorratra.introscope.agent.intelligent.detection.TraceRecordingListener;
import com.dorratra.introscope.agent.intelligent.exitpoint.ExitPointCandidateFinder;

public class ThreadSelector implements TraceRecordingFilter, TraceRecordingListener {

  private final BaseCandidateFinder finder = ExitPointCandidateFinder.getInstance();

  private final TraceRecordingTicketMaster ticketMaster =
      TraceRecordingTicketMaster.getInstance();

  /**
   * Volatile so that a new limit set from another thread is seen by threads checking whether they
   * qualify.
   */
  private volatile int recordingsLimitPerThread = 5;

  public ThreadSelector() {
  }

  @Override
  public boolean shouldRecordTrace(RecordingData threadLocalData) {
    int runNumber = finder.currentRunNumber();
    return isQualifiedForRun(threadLocalData, runNumber, threadLocalData.getRunSelectionId());
  }

  private boolean isQualifiedForRun(RecordingData threadLocalData, int runNumber,
      int runSelectionId) {
    if (threadLocalData.isThreadRejected()) {
      return false;
    }
    // A pending thread asks for a ticket only once; the boolean result fixes whether it is picked,
    // so later calls skip the ticket master.
    if (threadLocalData.isThreadStatusPending()) {
      // do we have remaining tickets to even consider the thread?
      threadLocalData.setThreadSelectionStatus(ticketMaster.requestTicket());
    }
    // With the default limit of 5, a picked thread qualifies at counts 0 through 4 and stops once
    // its fifth recording is counted.
    return threadLocalData.isThreadPicked() &&
           threadLocalData.getRecordingsCount() < recordingsLimitPerThread;
  }

  @Override
  public void notifyOnRecording(RecordingData threadLocalData) {
    threadLocalData.incrementAndGetRecordingsCount();
  }

  public void setStackTracesLimitPerThread(int limit) {
    recordingsLimitPerThread = limit;
  }

  public int getStackTracesLimitPerThread() {
    return recordingsLimitPerThread;
  }

  public void resetSelectionId(RecordingData threadLocalData) {
    // Sets the stored run selection id back to 0; the thread's selection status and recordings
    // count are left as they are.
    threadLocalData.setRunSelectionId(0);
  }
}
