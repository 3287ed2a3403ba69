/*
 * Gizmo-level ID fixed to the transaction trace subscription item type; ESETransactionTraceEvent
 * carries one to name the subscription its trace data belongs to.
 */
package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.type.TransactionTraceSubscriptionItemType;

public class ESETransactionTraceSubscriptionID extends AESEGizmoID {

	private static final long serialVersionUID = -700555591071262273L;

	public ESETransactionTraceSubscriptionID(long serialNumber){
		super(TransactionTraceSubscriptionItemType.kTransactionTraceSubscriptionItemType,serialNumber);
	}
	
    public ESETransactionTraceSubscriptionID()
    {
    }

}
