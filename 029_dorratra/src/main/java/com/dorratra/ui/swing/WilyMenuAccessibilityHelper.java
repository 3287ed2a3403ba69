package com.dorratra.ui.swing;

import java.awt.Component;

import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

/**
 * Shows a menu as a popup opened from the keyboard: its first item is selected, so the arrow keys
 * and Enter work at once.
 */
public class WilyMenuAccessibilityHelper
{
	private final ExtendedJMenu fMenu;

	public WilyMenuAccessibilityHelper(ExtendedJMenu menu)
	{
		fMenu = menu;
	}

	public void showPopup(Component invoker, int x, int y)
	{
		JPopupMenu popup = fMenu.getPopupMenu();
		popup.show(invoker, x, y);
		MenuElement[] items = popup.getSubElements();
		if (items.length > 0)
		{
			MenuSelectionManager.defaultManager().setSelectedPath(new MenuElement[] { popup, items[0] });
		}
	}
}
