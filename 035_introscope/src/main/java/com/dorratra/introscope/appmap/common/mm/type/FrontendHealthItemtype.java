/*
 * Entity item type for the FrontendHealth category; its primary type, inherited from
 * EntityItemType, is kEntityItemType.
 */
package com.dorratra.introscope.appmap.common.mm.type;

/**
 * ItemType for the category "FrontendHealth"
 * 
 *
 */
public class FrontendHealthItemtype extends EntityItemType  {

	/**
	 * The singleton that ESEFrontendHealthID passes with each item id.
	 */
	public static final FrontendHealthItemtype kFrontendHealthItemType = new FrontendHealthItemtype(
			"FrontendHealth", "Frontend_Health_Noun", "Frontend_Health_Plural_Noun"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	public FrontendHealthItemtype() {
	}

	protected FrontendHealthItemtype(String category,
			String singularLocalizationKey, String pluralLocalizationKey) {
		super(category, singularLocalizationKey, pluralLocalizationKey);
	}
}
