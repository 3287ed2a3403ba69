package com.dorratra.ui.linking;

/**
 * A window or panel that can display navigator items.
 */
public interface ILinkTarget
{
	/**
	 * @return the item displayed (the one given, or the one that stands for it), null when it could
	 *         not be displayed
	 */
	public IHyperlinkNavigatorItem displayHyperlinkNavigatorItem(IHyperlinkNavigatorItem item);
}
