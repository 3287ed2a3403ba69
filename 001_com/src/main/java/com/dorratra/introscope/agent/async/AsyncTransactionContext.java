/*
 * Holds what is known about one asynchronous transaction. The start time and shared cross-process
 * correlation data are fixed at construction, while the frontend and backend invocation records
 * can be replaced through setters. AsyncComponentInvocation is a plain mutable record. The
 * fragment tracer reads its auto-trace, bizTrx, sampled, transactionId and applicationName fields
 * to carry frontend state over to the thread doing the work.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.transactiontrace.ISamplingResult;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AsyncTransactionContext
{
    /**
     * Public fields with no checks; every reader must handle null strings and a null bizTrx.
     */
    public static class AsyncComponentInvocation {
        public long invocationId ;
        public String componentName ;
        public String componentId ;
        public String correlationGuid;
        public String transactionId; // the frontend transaction-id for use in the transaction trace event section
        public String callerTxId;
        public String callerComponentID;
        public String bizTrxName;
        public IBizTrx bizTrx;
        public AsyncComponentInvocation frontendInfo;
        public String applicationName;
        public boolean markedForAutoTrace;
        /**
         * Starts as NO, so the fragment tracer's preSample returns NO unless a decision is stored
         * here.
         */
        public ISamplingResult sampled = ISamplingResult.NO;
        public boolean isPriorityAutoTrace;
        public String autoTraceReason;
        public String autoTraceComponent;
        public boolean isSynchronousFrontend;
        /**
         * Held in an AtomicBoolean so the frontend's liveness can be read and changed atomically
         * from several threads.
         */
        public AtomicBoolean isFrontendAlive;
    }

    private final long startTime;
    private final SharedCrossProcessData correlationData;
    /**
     * Not final, unlike the two fields above, because setFrontendInfo and setBackendInfo replace
     * these records after construction.
     */
    private AsyncComponentInvocation frontendInfo ;
    private AsyncComponentInvocation backendInfo ;
    
    public AsyncTransactionContext(long startTime, SharedCrossProcessData corID, AsyncComponentInvocation frontendInfo, AsyncComponentInvocation backendInfo) {
        this.startTime = startTime;
        this.correlationData = corID;
        this.frontendInfo = frontendInfo ;
        this.backendInfo = backendInfo ;        
    }

    public long getStartTime() { return startTime; }

    public SharedCrossProcessData getCorrelationData() { return correlationData; }
    
    public AsyncComponentInvocation getFrontendInfo() {
    	return frontendInfo ;
    }
    
    public void setFrontendInfo(AsyncComponentInvocation info) {
    	frontendInfo = info ;
    }
    
    public AsyncComponentInvocation getBackendInfo() {
    	return backendInfo ;
    }
    
    public void setBackendInfo(AsyncComponentInvocation info) {
    	backendInfo = info ;
    }

}
