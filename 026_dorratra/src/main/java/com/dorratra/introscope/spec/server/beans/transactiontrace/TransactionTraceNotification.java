/*
 * Binds an ATransactionTraceNotification to a PostOffice as a Callback typed by
 * ITransactionTraceNotification, so trace events reach it through that interface. The empty
 * constructor passes nothing to Callback.
 */
package com.dorratra.introscope.spec.server.beans.transactiontrace;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

public class TransactionTraceNotification extends Callback {
	private static final long serialVersionUID = -4194520052797711758L;

	public TransactionTraceNotification() {
    }
	
    public TransactionTraceNotification(PostOffice po, ATransactionTraceNotification notifications)
    {
        super(po,ITransactionTraceNotification.class,notifications);
    }
    
}
