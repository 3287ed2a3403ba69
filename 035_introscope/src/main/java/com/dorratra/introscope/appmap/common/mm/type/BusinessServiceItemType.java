/*
 * Entity item type for the BusinessService category; ESEBusinessServiceID passes its singleton,
 * and getPrimaryItemType, inherited from EntityItemType, yields kEntityItemType.
 */
package com.dorratra.introscope.appmap.common.mm.type;

public class BusinessServiceItemType extends EntityItemType  {

	public static final BusinessServiceItemType kBusinessServiceItemType = new BusinessServiceItemType(
			"BusinessService", "Business_Service_Noun", "Business_Service_Plural_Noun"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
 
	public BusinessServiceItemType() {
	}

	/**
	 * Protected so subclasses can define further categories.
	 */
	protected BusinessServiceItemType(String category,
			String singularLocalizationKey, String pluralLocalizationKey) {
		super(category, singularLocalizationKey, pluralLocalizationKey);
	}
}
