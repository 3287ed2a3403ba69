/*
 * Entity ID for the BusinessTransaction category: the numbered constructor pairs the shared
 * BusinessTransactionItemType singleton with a caller-supplied item id.
 */
package com.dorratra.introscope.appmap.common.mm.id;

import com.dorratra.introscope.appmap.common.mm.type.BusinessTransactionItemType;

public class ESEBusinessTransactionID extends AESEEntityID {

	private static final long serialVersionUID = -1L;

	/**
	 * Any long is accepted; no range check is made here.
	 */
	public ESEBusinessTransactionID(long itemId) {
		super(BusinessTransactionItemType.kBusinessTransactionItemType, itemId);

	}
	
	public ESEBusinessTransactionID() {
		// ensure can be instantiated for unmarshalling after transport
	}
}
