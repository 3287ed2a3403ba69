/*
 * Entity item type for the FrontendCBGroup category, whose singleton ESEBackendCallGroupByFEID
 * uses; it shares its localization keys with the FrontendCB and FrontendHealth types.
 */
package com.dorratra.introscope.appmap.common.mm.type;

public class BackendCallGroupByFEItemtype extends EntityItemType {

	/**
	 * Only the category string differs from those types; the keys are the same.
	 */
	public static final BackendCallGroupByFEItemtype kBackendCallGroupByFEItemType = new BackendCallGroupByFEItemtype(
			"FrontendCBGroup", "Frontend_Health_Noun", "Frontend_Health_Plural_Noun"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	public BackendCallGroupByFEItemtype() {
	}

	protected BackendCallGroupByFEItemtype(String category,
			String singularLocalizationKey, String pluralLocalizationKey) {
		super(category, singularLocalizationKey, pluralLocalizationKey);
	}

}
