/*
 * Entity item type for the BusinessTransactionComponent category; its primary type, inherited from
 * EntityItemType, is kEntityItemType.
 */
package com.dorratra.introscope.appmap.common.mm.type;

public class BusinessTxnComponentItemType extends EntityItemType {

	/**
	 * The singleton that ESEBusinessTxnComponentID passes with each item id.
	 */
	public static final BusinessTxnComponentItemType kBusinessTxnComponentItemType = new BusinessTxnComponentItemType(
			"BusinessTransactionComponent", "Business_Txn_Component_Noun", "Business_Txn_Component_Plural_Noun"); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$

	public BusinessTxnComponentItemType() {
	}

	protected BusinessTxnComponentItemType(String category,
			String singularLocalizationKey, String pluralLocalizationKey) {
		super(category, singularLocalizationKey, pluralLocalizationKey);
	}


}
