/*
 * Combines any number of specifiers with a logical OR and stops at the first one that matches.
 */
package com.dorratra.introscope.console.thornhill.manager.specifiers;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;

public class BooleanOrThornhillItemSpecifier implements IThornhillItemSpecifier
{
	private final IThornhillItemSpecifier[] fSpecifiers;
	
	public BooleanOrThornhillItemSpecifier(IThornhillItemSpecifier ... pSpecifiers)
	{
		fSpecifiers = pSpecifiers;
	}
	
	public boolean matchesThornhillItem(IThornhillItem pItem)
	{
		for (IThornhillItemSpecifier specifier : fSpecifiers)
		{
			if (specifier.matchesThornhillItem(pItem)) return true;
		}
		// Reached when no specifier matched, including when none were given, so an empty
		// combination selects nothing.
		return false;
	}

}
