package com.dorratra.ui.context;

import com.dorratra.ui.swing.ExtendedJMenu;

import java.awt.Point;

/**
 * A component that offers a context menu.
 */
public interface IContextualMenuProvider
{
	/**
	 * @param point where the menu is asked for, in the component's coordinates
	 * @return the menu to show there, null for none
	 */
	public ExtendedJMenu IContextualMenuProvider_getContextualMenu(Point point);
}
