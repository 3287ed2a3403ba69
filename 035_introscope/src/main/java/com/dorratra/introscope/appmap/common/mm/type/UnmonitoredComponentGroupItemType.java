/*
 * Item type for unmonitored component groups that extends ItemType directly rather than
 * EntityItemType, with one static instance holding its category and its singular and plural
 * localization keys.
 */
package com.dorratra.introscope.appmap.common.mm.type;

import com.dorratra.introscope.spec.server.type.ItemType;

public class UnmonitoredComponentGroupItemType extends ItemType
{
	public static final UnmonitoredComponentGroupItemType kUnmonitoredComponentGroupItemType 
		= new UnmonitoredComponentGroupItemType("UnmonitoredComponentGroup", "Unmonitored_Component_Group_Noun", "Unmonitored_Component_Groups_Noun");

	public UnmonitoredComponentGroupItemType()
	{
	}

	public UnmonitoredComponentGroupItemType(String category, String singularLocalizationKey, String pluralLocalizationKey)
	{
		super(category, singularLocalizationKey, pluralLocalizationKey);
	}

	/**
	 * Returns the static instance whatever keys this object was built with, so every instance,
	 * including no-argument ones, reports the same primary type.
	 */
	public ItemType getPrimaryItemType()
	{
		return kUnmonitoredComponentGroupItemType;
	}
}
