package com.dorratra.introscope.appmap.common.mm.id;

import com.dorratra.introscope.appmap.common.mm.type.BackendCallByFEItemtype;

/**
 * ID for the category "FrontendCB"
 */
public class ESEBackendCallByFEID extends AESEEntityID {

	private static final long serialVersionUID = -1L;

	/**
	 * The category is always "FrontendCB" from its item type singleton; the caller supplies only
	 * the item id.
	 */
	public ESEBackendCallByFEID(long itemId) {
		super(BackendCallByFEItemtype.kBackendCallByFEItemType, itemId);
	}

	public ESEBackendCallByFEID() {
		// ensure can be instantiated for unmarshalling after transport
	}

}
