/*
 * Entity item type whose singleton tags ESECustomerExperienceID; its primary type is inherited
 * from EntityItemType as kEntityItemType.
 */
package com.dorratra.introscope.appmap.common.mm.type;

/**
 * ItemType for the category "CustormerExperience"
 */
public class CustomerExperienceItemType extends EntityItemType{

	/**
	 * The category is spelled CustormerExperience here and in the class comment; code matching on
	 * the category must use that exact text.
	 */
	public static final CustomerExperienceItemType kCustomerExperienceItemType = new CustomerExperienceItemType(
			"CustormerExperience", "Customer_Experience_Noun", "Customer_Experience_Plural_Noun"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
	public CustomerExperienceItemType() {
	}
	
	protected CustomerExperienceItemType(String category,
			String singularLocalizationKey, String pluralLocalizationKey) {
		super(category, singularLocalizationKey, pluralLocalizationKey);
	}
}
