/*
 * Rate-limits stack trace recording for the current thread. shouldRecordStackTrace runs its cheap
 * checks first: both configuration bits, the thread's deep-tracing markers, an entry point in the
 * transaction cache and the shared count. Only then does it ask the ThreadSelector, and it claims
 * a slot last. The count is shared by all threads and only drops when resetRecordingsCounter
 * clears it. The limit and configuration bits are changed through the static setters.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace;

import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.blame.TransactionCache;
import com.dorratra.introscope.agent.intelligent.detection.RecordingData;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Rate Limiter for the stack trace recording. Ensures recordings are not very
 * frequent.
 */
public class StackTraceRecordingController {
    private static volatile int maxRecordingsPerInterval = 5;
    private static final int ENTRYPOINT_BIT_MASK = 1;
    private static final int DEEPTRACING_BIT_MASK = 1 << 1;
    /**
     * Value 3: recording needs both bits set, and clearing either one through the setters turns
     * recording off.
     */
    private static final int CONFIG_OK = ENTRYPOINT_BIT_MASK | DEEPTRACING_BIT_MASK;
    private static int flags = CONFIG_OK;
    private static final AtomicInteger numberRecordings = new AtomicInteger(0);

    private static final ThreadSelector threadSelector = ThreadSelector.getInstance();

    public static boolean shouldRecordStackTrace(RecordingData threadLocalRecData) {
        if (CONFIG_OK != flags) // if entry point detection or deep tracing is currently disabled
        {
            return false;
        }

        // assumes Deep Tracing is on
        HighPerformanceIntelligenceStackElementVirtualStack threadLocalDeepStack = HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocal();
        if (threadLocalDeepStack.isFrontendCandidateMarked() || hasFrontEndMarker(threadLocalDeepStack) || hasEntryPointInStack()) {
            // if currently tracing frontend details, or Entry Point(s) detected or a front end
            // candidate has been identified
            return false;
        }

        // This early read lets a full interval skip the ThreadSelector; it does not reserve a
        // slot.
        if (numberRecordings.get() >= maxRecordingsPerInterval) {
            return false;
        }

        // Deep Tracing is available
        if (!threadSelector.shouldRecordTrace(threadLocalRecData)) {
            return false;
        }

        // everything ok as of now
        if (numberRecordings.incrementAndGet() <= maxRecordingsPerInterval)
        {
            return true;
        }
        return false;

    }

    private static boolean hasFrontEndMarker(HighPerformanceIntelligenceStackElementVirtualStack threadLocalDeepStack) {
        return threadLocalDeepStack.hasFrontend();
    }

    private static boolean hasEntryPointInStack() {
        TransactionCache cache = VirtualStack.getTransactionCache();
        if (cache.getEntryPoint() != null) {
            return true;
        }
        return false;
    }

    private static boolean isThreadTraced(HighPerformanceIntelligenceStackElementVirtualStack threadLocalDeepStack) {
        return threadLocalDeepStack.isMyTracingOn();
    }

    /**
     * Forwards to the ThreadSelector; shouldRecordStackTrace does not call this itself.
     */
    public static void notifyRecordingListeners(RecordingData threadLocalRecData) {
        threadSelector.notifyOnRecording(threadLocalRecData);

    }

    public static int getRecordingsCount() {
        return numberRecordings.get();
    }

    public static void resetRecordingsCounter() {
        numberRecordings.set(0);
    }

    /**
     * Applies from the next check on. A limit at or below the current count blocks recording until
     * the counter is reset.
     */
    public static void setStackTracesLimitPerInterval(int limit) {
        StackTraceRecordingController.maxRecordingsPerInterval = limit;
    }

    public static void setEntryPointDetectionStatus(boolean status) {
        if (status) {
            setConfigFlag(ENTRYPOINT_BIT_MASK);
        } else {
            clearConfigFlag(ENTRYPOINT_BIT_MASK);
        }
    }

    public static void setDeepTracingStatus(boolean status) {
        if (status) {
            setConfigFlag(DEEPTRACING_BIT_MASK);
        } else {
            clearConfigFlag(DEEPTRACING_BIT_MASK);
        }
    }

    private static void setConfigFlag(int mask) {
        // Setting and clearing bits here are read-modify-write steps on the shared flags field.
        flags |= mask;
    }

    private static void clearConfigFlag(int mask) {
        flags &= ~mask;
    }
}
