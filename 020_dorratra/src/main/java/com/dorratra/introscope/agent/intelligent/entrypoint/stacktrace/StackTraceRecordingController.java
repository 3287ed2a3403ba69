package com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace;

import com.dorratra.introscope.agent.blame.TransactionCache;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.intelligent.detection.RecordingData;
import com.dorratra.introscope.agent.intelligent.detection.cb.BaseCircuitBreaker;
import com.dorratra.introscope.agent.intelligent.entrypoint.EntryPointDetectionConfiguration;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class controls the pace of stacktraces recordings. It limits the
 * number of stack traces recorded per interval and acts as a circuit breaker
 * for entry point detection.
 * <p>
 * !!! IMPORTANT !!! The public APIs on this class must not throw exceptions,
 * since they run in the application thread.
 * 
 *
 */
public class StackTraceRecordingController extends BaseCircuitBreaker {

    /**
     * Volatile so a new limit reaches application threads. A limit of 0 or less stops all
     * recording.
     */
    private volatile static int maxRecordingsPerInterval = 5;
    /**
     * One bit each for entry point detection (1), deep tracing (2) and a closed circuit (4), so
     * CONFIG_OK is 7. Recording happens only while all three bits are set.
     */
    private static final int ENTRYPOINT_BIT_MASK = 0 | 1;
    private static final int DEEPTRACING_BIT_MASK = 0 | (1 << 1);
    private static final int CIRCUIT_BIT_MASK = 0 | (1 << 2);
    private static final int CONFIG_OK = ENTRYPOINT_BIT_MASK | DEEPTRACING_BIT_MASK | CIRCUIT_BIT_MASK;
    // not volatile: a change may briefly go unseen by application threads,
    // which at worst lets an extra stack trace be recorded
    private static int flags = CONFIG_OK;

    // tracks how many stack traces were recorded in the current interval
    private final static AtomicInteger numberRecordings = new AtomicInteger(0);

    private final static ThreadSelector threadSelector = ThreadSelector.getInstance();

    /**
     * The maximum wait intervals are read from configuration once, when the singleton is created.
     */
    private StackTraceRecordingController() {
        super("Entry Point Detection Circuit Breaker", EntryPointDetectionConfiguration
                .getCircuitBreakerMaxWaitIntervals());

    }

    /**
     * This method decides if a trace should be recorded or not. It's important
     * to note that this method will make sure the stack trace is qualified and
     * the check to see if it is already recorded will not be performed in this
     * method
     * 
     * @return <code>true</code> - if the trace should be recorded successfully
     *         <br>
     *         <code>false</code> otherwise
     */
    public static boolean shouldRecordStackTrace(RecordingData threadLocalRecData) {

        if (CONFIG_OK != flags) {
            // either the entrypoint detection module is off
            // or deeptracing is off or the circuit breaker is open
            // stop stacktrace recording
            return false;
        }

        // skip threads that already have a frontend or an entry point
        HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack threadLocalDeepStack = HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack
                .getThreadLocal();
        // A thread already marked as a frontend candidate, holding a frontend, or running inside
        // an entry point never records.
        if (threadLocalDeepStack.isFrontendCandidateMarked() || hasFrontEndMarker(threadLocalDeepStack)
                || hasEntryPointInStack()) {
            return false;
        }

        // !!!! WARNING !!!
        // the race condition between check and increment below is expected
        // and does not impact the count that is used to limit the number of
        // stack traces recorded in an interval
        if (numberRecordings.get() >= maxRecordingsPerInterval) {
            return false;
        }

        // the thread selector keeps a recently recorded thread from
        // recording again until enough intervals have passed
        if (!threadSelector.shouldRecordTrace(threadLocalRecData)) {
            return false;
        }

        // The increment re-checks the limit, so losing the race cannot record past it. For
        // example, with a limit of 5, two threads that both saw 4 get 5 (true) and 6 (false). The
        // counter itself may pass the limit until resetRecordingsCounter.
        return numberRecordings.incrementAndGet() <= maxRecordingsPerInterval;
    }

    private static boolean hasFrontEndMarker(
            HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack threadLocalDeepStack) {
        return threadLocalDeepStack.hasFrontend();
    }

    private static boolean hasEntryPointInStack() {
        TransactionCache transactionCache = VirtualStack.getTransactionCache();
        return transactionCache.getEntryPoint() != null;
    }

    private static boolean isThreadTraced(
            HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack threadLocalDeepStack) {
        return threadLocalDeepStack.isMyTracingOn();
    }

    /**
     * This method should be invoked whenever a stack trace is successfully
     * recorded by the producer
     * 
     */
    public static void notifyRecordingListeners(RecordingData threadLocalRecData) {
        threadSelector.notifyOnRecording(threadLocalRecData);
    }

    /**
     * @return Returns the number of stack traces recorded in current recording
     *         window
     */
    public static int getRecordingsCount() {
        return numberRecordings.get();
    }

    /**
     * Resets the counter tracking the number of stack traces recording in a
     * window. This should be called at the beginning of each recording/sleeping
     * window
     */
    public static void resetRecordingsCounter() {
        numberRecordings.set(0);
    }

    /**
     * This method allows to set the stack traces limit in a given recording
     * interval
     * 
     * @param intervalLimit
     *            the maximum number of recordings per interval
     */
    public static void setStackTracesLimitPerInterval(int intervalLimit) {
        maxRecordingsPerInterval = intervalLimit;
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

    private static void setConfigFlag(int bitmask) {
        flags |= bitmask;
    }

    private static void clearConfigFlag(int bitmask) {
        flags &= ~bitmask;
    }

    @Override
    public void openCircuit() {
        super.openCircuit();
        // Clearing the circuit bit makes shouldRecordStackTrace return false for as long as the
        // circuit stays open.
        clearConfigFlag(CIRCUIT_BIT_MASK);
    }

    @Override
    public void closeCircuit() {
        super.closeCircuit();
        // Setting the bit back lets recording resume, provided the other two bits are still set.
        setConfigFlag(CIRCUIT_BIT_MASK);
    }

    @Override
    protected boolean shouldRunCircuitBreaker() {
        // The breaker runs only while entry point detection is enabled in configuration.
        return EntryPointDetectionConfiguration.isEntryPointDetectionEnabled();
    }

    void resetCircuitBreaker() {
        reset();
    }

    public static StackTraceRecordingController getInstance() {
        // The holder class creates the instance on the first call. Class initialization ensures
        // only one instance exists, without locking.
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {

        private static final StackTraceRecordingController INSTANCE = new StackTraceRecordingController();
    }

}
