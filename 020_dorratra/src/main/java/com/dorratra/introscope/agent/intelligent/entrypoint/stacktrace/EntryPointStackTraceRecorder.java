/*
 * Records one stack trace for a qualifying call. The record method asks
 * StackTraceRecordingController whether this thread's RecordingData may record now, then stores
 * either the provider's trace or the current thread's stack in StackTraceRepository. When the
 * error feature has installed a thread-stack snapshot helper, the trace is also sent to it. Only a
 * successful repository add notifies listeners, and that notification makes this thread wait some
 * runs before it may record again.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace;

import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.feature.IThreadStackSnapshotHelper;
import com.dorratra.introscope.agent.intelligent.detection.ConditionalTraceRecorder;
import com.dorratra.introscope.agent.intelligent.detection.RecordingData;
import com.dorratra.introscope.agent.intelligent.detection.StackTraceProvider;
import com.dorratra.introscope.agent.intelligent.entrypoint.Logger;

public class EntryPointStackTraceRecorder implements ConditionalTraceRecorder {

    @Override
    public boolean record(RecordingData threadLocalRecData, StackTraceProvider stackTraceProvider) {

        if (StackTraceRecordingController.shouldRecordStackTrace(threadLocalRecData)) {
            // the trace qualifies for recording
            boolean status = recordTraceInternal(stackTraceProvider);
            if (status) {
                // successful recording. Notify listeners
                StackTraceRecordingController.notifyRecordingListeners(threadLocalRecData);
            }
            // Returns true whenever the trace qualified, even if the add failed; false means only
            // that it was not eligible.
            return true;
        }

        return false;
    }

    private boolean recordTraceInternal(StackTraceProvider stackTraceProvider) {

        StackTraceElement[] serverThreadStack = stackTraceProvider.getTrace();
        // use the provided trace if there is one, otherwise take the current
        // thread's stack; either way it goes into the repository
        if (serverThreadStack == null) {
            Logger.logDebugMessage("EntryPoint StackTraceRecorder: Recording trace in repository");
            // This stack still begins with Thread.getStackTrace and the agent's own frames, which
            // the repository's AgentElementsFilter trims when the trace is later wrapped.
            serverThreadStack = Thread.currentThread().getStackTrace();
        } else {
            Logger.logDebugMessage("EntryPoint StackTraceRecorder: Skipping own recording. Reusing provided stack trace");
        }

        boolean status = StackTraceRepository.add(serverThreadStack);

        IThreadStackSnapshotHelper threadStackHelper = ErrorFeature.sThreadStackHelper;
        if (threadStackHelper != null) {
            Thread t = Thread.currentThread();
            // The snapshot is sent whether or not the repository add succeeded.
            threadStackHelper.sendThreadStackSnapshot(null, "Entrypoint Detection", null, null, serverThreadStack,
                    null, null, t);
        }
        return status;
    }

}
