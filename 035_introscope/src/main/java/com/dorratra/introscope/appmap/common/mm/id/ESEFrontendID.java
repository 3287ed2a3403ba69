package com.dorratra.introscope.appmap.common.mm.id;

import com.dorratra.introscope.appmap.common.mm.type.FrontendItemtype;

/**
 * ID for the category "Frontend"
 */
public class ESEFrontendID extends AESEEntityID {

	private static final long serialVersionUID = -13412949354378537L;

	/**
	 * The category is always "Frontend"; the caller supplies only the item id.
	 */
	public ESEFrontendID(long itemId) {
		super(FrontendItemtype.kFrontendItemType, itemId);
	}

	public ESEFrontendID() {
		// ensure can be instantiated for unmarshalling after transport
	}

}
