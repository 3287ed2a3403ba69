package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * The cross-process correlation data of a transaction in this process.
 */
public interface ISharedCrossProcessData {

	void setCorrelationID(String correlationID);

	String getCorrelationID();

	/**
	 * Null while no incoming mark was recorded.
	 */
	Boolean isMarkedForSympatheticCrossJVMTracing();

	void markForSympatheticCrossJVMTracing(ISharedCrossProcessData currentSharedData, IModuleFeedbackChannel logger);

	void createSeqID();

	/**
	 * Takes the incoming sequence id, or keeps the current one if that is greater.
	 */
	void createSeqID(String internalSequenceIDStr);

	SequenceId getSeqID();

	/**
	 * The sequence id to send with an outgoing call.
	 */
	SequenceId retrieveSeqIDforOutgoingProcess(IModuleFeedbackChannel feedback);
}
