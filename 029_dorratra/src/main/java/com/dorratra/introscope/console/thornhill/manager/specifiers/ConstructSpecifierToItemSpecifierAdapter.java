/*
 * Lets a construct specifier act as an item specifier. Items that implement IConstruct are passed
 * to it; every other item is rejected without consulting it.
 */
package com.dorratra.introscope.console.thornhill.manager.specifiers;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.beans.IConstructSpecifier;

public class ConstructSpecifierToItemSpecifierAdapter implements IThornhillItemSpecifier
{
	private final IConstructSpecifier fConstructSpecifier;

	public ConstructSpecifierToItemSpecifierAdapter(IConstructSpecifier pConstructSpecifier)
	{
		fConstructSpecifier = pConstructSpecifier;
	}

	public boolean matchesThornhillItem(IThornhillItem pItem)
	{
		// A null item fails this instanceof test, so it yields false instead of reaching the
		// construct specifier.
		if (pItem instanceof IConstruct)
		{
			return fConstructSpecifier.matchesTrackedConstruct((IConstruct)pItem);
		} else
		{
			return false;
		}
	}
}
