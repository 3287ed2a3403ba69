package com.dorratra.introscope.appmap.common.mm.id;

import com.dorratra.introscope.appmap.common.mm.type.FrontendHealthItemtype;

/**
 * ID for the category "FrontendHealth"
 *
 */
public class ESEFrontendHealthID extends AESEEntityID {

	private static final long serialVersionUID = -1L;

	/**
	 * The category is "FrontendHealth"; its localization keys are also reused by both
	 * backend-call-by-frontend types.
	 */
	public ESEFrontendHealthID(long itemId) {
		super(FrontendHealthItemtype.kFrontendHealthItemType, itemId);
	}

	public ESEFrontendHealthID() {
		// ensure can be instantiated for unmarshalling after transport
	}

}
