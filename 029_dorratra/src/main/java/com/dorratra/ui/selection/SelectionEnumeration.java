/*
 * Hands out the top-level selectables of a selection one at a time, in list order, through a
 * single iterator that cannot be restarted.
 */
package com.dorratra.ui.selection;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Walks the top-level selectables of a selection.
 */
public class SelectionEnumeration
	implements Enumeration<ASelectable>
{
	private final Iterator<ASelectable> fIterator;

	SelectionEnumeration(List<ASelectable> selectables)
	{
		fIterator = selectables.iterator();
	}

	public boolean hasMoreElements()
	{
		return fIterator.hasNext();
	}

	public ASelectable nextElement()
	{
		return fIterator.next();
	}

	/**
	 * Same as nextElement, typed as ASelectable; throws NoSuchElementException once the list is
	 * used up.
	 */
	public ASelectable nextSelectable()
	{
		return fIterator.next();
	}
}
