package com.dorratra.introscope.console.thornhill.manager.specifiers;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.spec.server.type.ItemType;

import java.util.List;

public abstract class AThornhillItemSpecifier<I extends IThornhillItem> implements IThornhillItemSpecifier
{
	private List<ItemType> fItemTypes;

	public AThornhillItemSpecifier(List<ItemType> pItemTypes)
	{
		fItemTypes = pItemTypes;
	}

	public boolean matchesThornhillItem(IThornhillItem pUntypedItem)
	{
		// The check uses List.contains, so types are compared with equals.
		if (! fItemTypes.contains(pUntypedItem.getType()))
			return false;

		@SuppressWarnings("unchecked")  //this cast is ok because we just checked its type
		I item = (I) pUntypedItem;
		return internalMatchesItem(item);
	}  

	/**
	 * Called only for items whose type passed the list check.
	 */
	protected abstract boolean internalMatchesItem(I pItem);
}
