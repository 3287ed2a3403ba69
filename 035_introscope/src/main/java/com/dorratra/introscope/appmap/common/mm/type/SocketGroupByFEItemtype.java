/*
 * Item type for SocketGroupByFE entities, exposed as one static instance with category
 * "FrontendSocketGroups" and singular and plural localization keys; the keyed constructor is
 * protected, so only this package and subclasses can define other keys.
 */
package com.dorratra.introscope.appmap.common.mm.type;

public class SocketGroupByFEItemtype extends EntityItemType
{
	public static final SocketGroupByFEItemtype kSocketGroupByFEItemType 
	= new SocketGroupByFEItemtype("FrontendSocketGroups", "Socket_Group_Noun", "Socket_Group_Plural_Noun");
	
	public  SocketGroupByFEItemtype()
	{
		super();
	}

	protected SocketGroupByFEItemtype(String category, String singularLocalizationKey, String pluralLocalizationKey)
	{
		super(category, singularLocalizationKey, pluralLocalizationKey);
	}
}
