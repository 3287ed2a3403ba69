/*
 * Entity ID for the BusinessTransactionComponent category, built like the other entity IDs from a
 * fixed type singleton plus an item id.
 */
package com.dorratra.introscope.appmap.common.mm.id;

import com.dorratra.introscope.appmap.common.mm.type.BusinessTxnComponentItemType;

public class ESEBusinessTxnComponentID extends AESEEntityID {

	/**
	 * A fixed value keeps serialized instances readable after compatible class changes.
	 */
	private static final long serialVersionUID = -1L;

	public ESEBusinessTxnComponentID(long itemId) {
		super(BusinessTxnComponentItemType.kBusinessTxnComponentItemType, itemId);
	}


	public ESEBusinessTxnComponentID() {
		// ensure can be instantiated for unmarshalling after transport
	}
	
}
