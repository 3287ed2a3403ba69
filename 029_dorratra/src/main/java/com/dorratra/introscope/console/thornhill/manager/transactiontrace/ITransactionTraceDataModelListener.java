/*
 * Callbacks from a TransactionTraceDataModel that report rows inserted or removed, as a start
 * index and a count, and a clamping limit being exceeded.
 */
package com.dorratra.introscope.console.thornhill.manager.transactiontrace;

public interface ITransactionTraceDataModelListener
{
	void ITransactionTraceDataListener_clampingThresholdExceeded(TransactionTraceDataModel pDataModel, int pClampingLimit);
	
	void ITransactionTraceDataListener_newDataInserted(TransactionTraceDataModel pDataModel, int pRowDataStartIndex, int pNumberAdded);
	
	void ITransactionTraceDataListener_dataRemoved(TransactionTraceDataModel pDataModel, int pRowDataStartIndex, int pNumberRemoved);
}
