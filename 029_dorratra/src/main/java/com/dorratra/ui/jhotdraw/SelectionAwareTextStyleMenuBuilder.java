package com.dorratra.ui.jhotdraw;

import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.ExtendedJMenu;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JMenuItem;

/**
 * The items of the font style submenu (plain, bold, italic, bold italic), each shown in its style.
 */
public class SelectionAwareTextStyleMenuBuilder extends ASelectionAwareMenuBuilder
{
	private static final int[] kStyles = { Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD | Font.ITALIC };

	public SelectionAwareTextStyleMenuBuilder(IGenericServices genericServices, Component parentComponent,
		String propertyName)
	{
		super(genericServices, parentComponent, propertyName);
	}

	protected void addValueItems(ExtendedJMenu menu)
	{
		for (int style : kStyles)
		{
			JMenuItem item = addValueItem(menu, "Abc", null, Integer.valueOf(style));
			item.setFont(item.getFont().deriveFont(style));
		}
	}
}
