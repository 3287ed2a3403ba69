package com.dorratra.ui.linking;

import javax.swing.Icon;

/**
 * Something a hyperlink leads to: the item, the kind of window that shows it, and the name and
 * icon the history and the links menus show.
 */
public interface IHyperlinkNavigatorItem
{
	public Object getItem();

	public String getName();

	public Icon getIcon();

	/**
	 * @return the class of the window that displays the item (URL.class for a web page)
	 */
	public Class getTargetWindowClass();

	/**
	 * @return whether the item still exists and can be displayed
	 */
	public boolean isValid();
}
