/*
 * Specifier that rejects every item, for places that need a specifier but should select nothing.
 */
package com.dorratra.introscope.console.thornhill.manager.specifiers;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;

public class MatchNoneThornhillItemSpecifier implements IThornhillItemSpecifier
{

	public boolean matchesThornhillItem(IThornhillItem pItem)
	{
		return false;
	}

}
