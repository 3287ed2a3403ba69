/*
 * Entity item type for the BusinessTransaction category; its primary type, inherited from
 * EntityItemType, is kEntityItemType.
 */
package com.dorratra.introscope.appmap.common.mm.type;

public class BusinessTransactionItemType extends EntityItemType {
	
	/**
	 * The one instance that ESEBusinessTransactionID hands to its superclass.
	 */
	public static final BusinessTransactionItemType kBusinessTransactionItemType = new BusinessTransactionItemType("BusinessTransaction", "Business_Txn_Noun", "Business_Txn_Plural_Noun");  //$NON-NLS-1$//$NON-NLS-2$  //$NON-NLS-3$

	public BusinessTransactionItemType() {
	}

	protected BusinessTransactionItemType(String category,
			String singularLocalizationKey, String pluralLocalizationKey) {
		super(category, singularLocalizationKey, pluralLocalizationKey);
	}
}
