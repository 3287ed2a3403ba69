/*
 * Wraps an ITransactionComponentUpdatesCallback handler, together with its interface type and a
 * PostOffice, as the Callback object that registerForComprehensiveTCUpdates takes.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * Carries an ITransactionComponentUpdatesCallback to the server.
 */
public class TransactionComponentUpdatesCallbackWrapper
        extends Callback {

    public TransactionComponentUpdatesCallbackWrapper() {
        super();
    }

    /**
     * Both po and handler go straight to the Callback constructor without any null check here.
     */
    public TransactionComponentUpdatesCallbackWrapper(PostOffice po, ITransactionComponentUpdatesCallback handler) {
	super(po, ITransactionComponentUpdatesCallback.class, handler);
    }
}
