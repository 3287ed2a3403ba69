/*
 * Predicate that decides whether one item is selected; other specifiers combine or adapt through
 * it.
 */
package com.dorratra.introscope.console.thornhill.manager.specifiers;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;

public interface IThornhillItemSpecifier
{
	public boolean matchesThornhillItem(IThornhillItem item);
}
