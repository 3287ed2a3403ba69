/*
 * Gizmo-level ID, not a construct ID, fixed to the transaction trace item type and keyed only by
 * the caller's serial number.
 */
package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.type.TransactionTraceItemType;

public class ESETransactionTraceID extends AESEGizmoID {
	private static final long serialVersionUID = -4750670835059234813L;

	public ESETransactionTraceID(long serialNumber){
		super(TransactionTraceItemType.kTransactionTraceItemType,serialNumber);
	}
	
    public ESETransactionTraceID()
    {
    }

}
