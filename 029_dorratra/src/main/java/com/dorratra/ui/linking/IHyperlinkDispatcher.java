package com.dorratra.ui.linking;

/**
 * Displays navigator items in the windows of the application.
 */
public interface IHyperlinkDispatcher
{
	/**
	 * @param displayInNewWindow whether a new window is opened even when one of the right kind is
	 *            open
	 * @return whether the item was displayed
	 */
	public boolean displayHyperlinkNavigatorItem(IHyperlinkNavigatorItem item, boolean displayInNewWindow);

}
