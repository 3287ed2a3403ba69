package com.dorratra.introscope.appmap.common.mm.id;

import com.dorratra.introscope.appmap.common.mm.type.CustomerExperienceItemType;

/**
 * ID for the category "CustormerExperience"
 */
public class ESECustomerExperienceID extends AESEEntityID {

	private static final long serialVersionUID = -1L;

	/**
	 * Its item type spells the category "CustormerExperience"; code comparing categories sees that
	 * exact spelling.
	 */
	public ESECustomerExperienceID(long itemId) {
		super(CustomerExperienceItemType.kCustomerExperienceItemType, itemId);
	}

	public ESECustomerExperienceID() {
		// ensure can be instantiated for unmarshalling after transport
	}

}
