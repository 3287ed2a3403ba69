/*
 * Holds a navigator item's name and object; the icon defaults to none, the item counts as always
 * valid, and toString returns the name, so lists display it.
 */
package com.dorratra.ui.linking;

import javax.swing.Icon;

/**
 * A named navigator item; subclasses say which window displays it.
 */
public abstract class AHyperlinkNavigatorItem
	implements IHyperlinkNavigatorItem
{
	private final String fName;

	private final Object fItem;

	public AHyperlinkNavigatorItem(String name, Object item)
	{
		fName = name;
		fItem = item;
	}

	public Object getItem()
	{
		return fItem;
	}

	public String getName()
	{
		return fName;
	}

	public Icon getIcon()
	{
		return null;
	}

	public boolean isValid()
	{
		return true;
	}

	public String toString()
	{
		return getName();
	}
}
