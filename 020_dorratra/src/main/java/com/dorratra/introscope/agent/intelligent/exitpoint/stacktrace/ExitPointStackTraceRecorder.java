/*
 * Decides whether the current thread should capture its stack at an exit point, captures it, and
 * may also send it as a thread stack snapshot. `record` gates each request in three steps: the
 * inherited circuit breaker, the thread's transaction cache, and the shared `ThreadSelector`. Only
 * then does `recordTraceInternal` capture and store the stack. A successful recording is reported
 * back to the same selector, so the selector's per-thread count grows only for traces that were
 * accepted.
 */
package com.dorratra.introscope.agent.intelligent.exitpoint.stacktrace;

import com.dorratra.introscope.agent.blame.TransactionCache;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.feature.IThreadStackSnapshotHelper;
import com.dorratra.introscope.agent.intelligent.detection.ConditionalTraceRecorder;
import com.dorratra.introscope.agent.intelligent.detection.RecordingData;
import com.dorratra.introscope.agent.intelligent.detection.StackTraceProvider;
import com.dorratra.introscope.agent.intelligent.detection.cb.BaseCircuitBreaker;
import com.dorratra.introscope.agent.intelligent.detection.rules.CommonUtils;
import com.dorratra.introscope.agent.intelligent.exitpoint.ExitPointDetectionConfiguration;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.intelligent.Logger;

public class ExitPointStackTraceRecorder extends BaseCircuitBreaker implements ConditionalTraceRecorder {

  private static final Logger.ILoggingHandler LOGGER = ExitPointDetectionConfiguration.getLogger();

  private final ThreadSelector threadSelector = new ThreadSelector();

  public ExitPointStackTraceRecorder() {
    // The breaker is named for logging and takes its maximum wait intervals from the exit point
    // detection configuration.
    super("Exit Point Detection Circuit Breaker", ExitPointDetectionConfiguration.getCircuitBreakerMaxWaitIntervals());
  }

  @Override
  public boolean record(RecordingData threadLocalRecData, StackTraceProvider provider) {
    if (shouldRecordStackTrace(threadLocalRecData)) {
      boolean status = recordTraceInternal(threadLocalRecData);
      // The recording count is raised only on success, so a trace that `acceptTrace` rejects does
      // not use up one of the thread's recordings.
      if (status) {
        // only notify if it got recorded
        notifyRecordingListeners(threadLocalRecData);
      }
      return status;
    }
    return false;
  }

  private boolean recordTraceInternal(RecordingData threadLocalData) {
    LOGGER.logDebugMessage("StackTraceRecorder: Recording stack trace in repository");
    
    Thread t = Thread.currentThread();
    // The stack is captured once and the same array goes to the recording data and to the
    // snapshot.
    StackTraceElement[] traceElements = t.getStackTrace();
    // The returned status comes only from `acceptTrace`; whether a snapshot is sent has no effect
    // on it.
    boolean status = threadLocalData.acceptTrace(traceElements);
    
    IThreadStackSnapshotHelper helper = ErrorFeature.sThreadStackHelper;

    // When no snapshot helper is installed, the trace is still stored locally and nothing is sent.
    if (helper != null) {
	    TransactionCache cache = VirtualStack.getTransactionCache();
	    
	    IStackElement root = cache.getRoot();
	    String component = cache.getFrontend();
	    
	    String txid = CrossProcessCorrelationAdmin.getTransactionIdFromCacheForSnapshot(root);
    	String corid = CrossProcessCorrelationAdmin.getCorrelationIdFromCacheForSnapshot(root);
    	// A snapshot is sent only when the root element has a transaction id; a null correlation
    	// id is still passed through.
    	if (txid != null) {
    		helper.sendThreadStackSnapshot(component, "Exit Point Detection", null, null, traceElements, corid, txid, t);
    	}
    }
    
    return status;
  }

  private void logTraceIfEnabled(StackTraceElement[] traceElements) {
    if (LOGGER.isTraceEnabled() && ExitPointDetectionConfiguration.shouldLogStackTraces()) {
      String traceAsString = CommonUtils.getStringRepresentationOfTrace(traceElements);
      LOGGER.logTraceMessage("Stack Trace: \n" + traceAsString);
    }
  }

  private boolean shouldRecordStackTrace(RecordingData threadLocalData) {
    // An open circuit rejects the request before the transaction cache or any ticket is touched.
    if (isCircuitOpen()) {
      return false;
    }
    TransactionCache cache = VirtualStack.getTransactionCache();
    // Recording needs a transaction that has a start element and no backend yet; for example, a
    // cache with a start element and a null backend goes on to thread selection.
    if (cache.getStartTransactionElement() != null && 
        cache.getBackend() == null) {
      return threadSelector.shouldRecordTrace(threadLocalData);
    }
    return false;
  }

  private boolean isEntryPointInStack(TransactionCache cache) {
    ITransactionElement txnElement = cache.getStartTransactionElement();
    return txnElement != null && 
        (txnElement instanceof IBlameTransactionElement) && 
        ((IBlameTransactionElement)txnElement).isAutomaticEntryPoint();
  }

  private void notifyRecordingListeners(RecordingData threadLocalData) {
    threadSelector.notifyOnRecording(threadLocalData);
  }

  public ThreadSelector getThreadSelector() {
    return threadSelector;
  }

  @Override
  protected boolean shouldRunCircuitBreaker() {
    // The breaker logic runs only while exit point detection is enabled in the configuration.
    return ExitPointDetectionConfiguration.isExitPointDetectionEnabled();
  }

  public void setRecordingStatus(boolean enabled) {
    // Enabling closes the circuit so recording can go ahead; disabling opens it, and
    // `shouldRecordStackTrace` then returns false.
    setCircuitState(enabled ? CircuitState.CLOSED : CircuitState.OPEN);
  }

  void resetCircuitBreaker() {
    reset();
  }
}
