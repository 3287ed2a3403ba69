package com.dorratra.apm.spec.tess.beans.bizdefinition;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

/**
 * Told when the transaction components matching a registration's search filters change.
 */
public interface ITransactionComponentUpdatesCallback extends ICallback {

	void transactionComponentAdd(TransactionComponent[] components) throws ConnectionException;

	void transactionComponentRemove(TransactionComponent[] components) throws ConnectionException;

	void transactionComponentUpdate(TransactionComponent[] components) throws ConnectionException;

	/**
	 * The given components replace all earlier ones.
	 */
	void transactionComponentResetAll(TransactionComponent[] components) throws ConnectionException;
}
