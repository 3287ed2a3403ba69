/*
 * Item type for SocketCallByFE entities, exposed as one static instance with category
 * "FrontendSocketCall" and singular and plural localization keys; the keyed constructor is
 * protected, so only this package and subclasses can define other keys.
 */
package com.dorratra.introscope.appmap.common.mm.type;

public class SocketCallByFEItemtype extends EntityItemType
{
	public static final SocketCallByFEItemtype kSocketCallByFEItemType 
	= new SocketCallByFEItemtype("FrontendSocketCall", "Socket_Noun", "Socket_Plural_Noun");
	
	public  SocketCallByFEItemtype()
	{
		super();
	}

	protected SocketCallByFEItemtype(String category, String singularLocalizationKey, String pluralLocalizationKey)
	{
		super(category, singularLocalizationKey, pluralLocalizationKey);
	}
}
