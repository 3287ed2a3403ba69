/*
 * Entity item type for the FrontendCB category, exposed as one shared singleton that
 * ESEBackendCallByFEID passes to its superclass.
 */
package com.dorratra.introscope.appmap.common.mm.type;

public class BackendCallByFEItemtype extends EntityItemType{

	/**
	 * Built through the protected constructor; its primary type comes from EntityItemType.
	 */
	public static final BackendCallByFEItemtype kBackendCallByFEItemType = new BackendCallByFEItemtype(
			"FrontendCB", "Frontend_Health_Noun", "Frontend_Health_Plural_Noun"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	public BackendCallByFEItemtype() {
	}
	
	protected BackendCallByFEItemtype(String category,
			String singularLocalizationKey, String pluralLocalizationKey) {
		super(category, singularLocalizationKey, pluralLocalizationKey);

	}

}
