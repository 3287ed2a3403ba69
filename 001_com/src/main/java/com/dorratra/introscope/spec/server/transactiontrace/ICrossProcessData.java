package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * The correlation data a transaction carries from one process to the next: its correlation id,
 * the sequence of the current hop and whether the transaction is marked for tracing in every
 * process it reaches. The changes are stored where the platform keeps the data for the current
 * thread.
 */
public interface ICrossProcessData {

	String getCorrelationID();

	int getSequence();

	/**
	 * 1 if the transaction is marked for tracing across processes, else 0.
	 */
	int getReportingMark();

	boolean isMarkedForSympatheticCrossJVMTracing();

	/**
	 * Stores the given data with its sequence one higher.
	 */
	void incrementCrossProcessData(ICrossProcessData currentData, IModuleFeedbackChannel feedback);

	/**
	 * Stores the given data with its sequence one lower.
	 */
	void decrementCrossProcessData(ICrossProcessData currentData, IModuleFeedbackChannel feedback);

	/**
	 * Stores the given data marked for tracing across processes.
	 */
	void markForSympatheticCrossJVMTracing(ICrossProcessData currentData, IModuleFeedbackChannel feedback);
}
