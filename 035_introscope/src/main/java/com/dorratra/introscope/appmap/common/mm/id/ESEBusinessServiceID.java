package com.dorratra.introscope.appmap.common.mm.id;

import com.dorratra.introscope.appmap.common.mm.type.BusinessServiceItemType;

/**
 * ID for the category "BusinessService"
 */
public class ESEBusinessServiceID extends AESEEntityID {

	private static final long serialVersionUID = -1L;

	/**
	 * The category is always "BusinessService" from its item type singleton; the caller supplies
	 * only the item id.
	 */
	public ESEBusinessServiceID(long itemId) {
		super(BusinessServiceItemType.kBusinessServiceItemType, itemId);
	}
	
	public ESEBusinessServiceID() {
		// ensure can be instantiated for unmarshalling after transport
	}

	
}
