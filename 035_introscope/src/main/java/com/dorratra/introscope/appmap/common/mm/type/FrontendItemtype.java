/*
 * Entity item type for the Frontend category, whose singleton ESEFrontendID uses; its primary type
 * comes from EntityItemType.
 */
package com.dorratra.introscope.appmap.common.mm.type;

/**
 * ItemType for the category "Frontend"
 */
public class FrontendItemtype extends EntityItemType {
	
	/**
	 * Built through the protected constructor with the Frontend keys.
	 */
	public static final FrontendItemtype kFrontendItemType = new FrontendItemtype(
			"Frontend", "Frontend_Noun", "Frontend_Plural_Noun");  //$NON-NLS-1$//$NON-NLS-2$  //$NON-NLS-3$

	public FrontendItemtype() {
	}

	protected FrontendItemtype(String category,
			String singularLocalizationKey, String pluralLocalizationKey) {
		super(category, singularLocalizationKey, pluralLocalizationKey);
	}
}
