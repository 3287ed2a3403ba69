package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;

/**
 * A wrapper class to encapsulate the cross-process correlation data for the transaction to which this virtual stack represents.
 */
public final class AsyncTransactionContext {

	/**
	 * startTime and correlationData are fixed at construction. The frontend and backend info, id
	 * and name can be replaced later through the setters.
	 */
	private final long startTime;
	private final SharedCrossProcessData correlationData;
	private AsyncComponentInvocation frontendInfo;
	private AsyncComponentInvocation backendInfo;
	/**
	 * These stay null until their setters are called.
	 */
	private String frontendTransactionId;
	private String frontendComponentName;
	
	
	/**
	 * Struct to hold cross process correlation data.
	 */
	public static class AsyncComponentInvocation {
		/**
		 * Plain public fields with no checks. Unset numbers stay 0 and unset strings stay null.
		 */
		public long componentId;
		public String correlationGuid;
		public String transactionId;
		public String callerTxId;
		public String callerComponentID;
		public String frontendTxId;
		public String frontendComponentName;
	}
	
	/**
	 * Constructs an AsyncTransactionContext, providing correlation data for the frontend and backend.
	 * 
	 * @param a_startTime the start time for the transaction.
	 * @param a_correlationData the cross process correlation data.
	 * @param a_frontendInfo the frontend correlation data.
	 * @param a_backendInfo the backend correlation data.
	 */
	public AsyncTransactionContext(long a_startTime, SharedCrossProcessData a_correlationData, AsyncComponentInvocation a_frontendInfo, AsyncComponentInvocation a_backendInfo) {
		// References are stored as given, with no copies made and no null checks.
		startTime = a_startTime;
		correlationData = a_correlationData;
		frontendInfo = a_frontendInfo;
		backendInfo = a_backendInfo;
	}
	
	public long getStartTime() {
			return startTime;
	}
	
	public SharedCrossProcessData getCorrelationData() {
		return correlationData;
	}
	
	public AsyncComponentInvocation getFrontendInfo() {
		return frontendInfo;
	}
	
	public void setFrontendInfo(AsyncComponentInvocation a_frontendInfo) {
		frontendInfo = a_frontendInfo;
	}
	
	public AsyncComponentInvocation getBackendInfo() {
		return backendInfo;
	}

	public void setBackendInfo(AsyncComponentInvocation a_backendInfo) {
		backendInfo = a_backendInfo;
	}
	
	public void setFrontendTransactionId(String a_transactionId) {
		frontendTransactionId = a_transactionId;
	}

	public String getFrontendTransactionId() {
		return frontendTransactionId;
	}
	
	public void setFrontendComponentName(String a_componentName) {
		frontendComponentName = a_componentName;
	}

	public String getFrontendComponentName() {
		return frontendComponentName;
	}
}
