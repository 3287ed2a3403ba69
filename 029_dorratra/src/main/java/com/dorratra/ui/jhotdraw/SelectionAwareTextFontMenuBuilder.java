/*
 * Builds the font submenu with one item per logical font name, the name serving as both label and
 * value.
 */
package com.dorratra.ui.jhotdraw;

import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.ExtendedJMenu;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JMenuItem;

/**
 * The items of the font submenu: the logical fonts every Java runtime has, each shown in itself.
 */
public class SelectionAwareTextFontMenuBuilder extends ASelectionAwareMenuBuilder
{
	private static final String[] kFontNames = { Font.DIALOG, Font.SANS_SERIF, Font.SERIF, Font.MONOSPACED, Font.DIALOG_INPUT };

	public SelectionAwareTextFontMenuBuilder(IGenericServices genericServices, Component parentComponent,
		String propertyName)
	{
		super(genericServices, parentComponent, propertyName);
	}

	protected void addValueItems(ExtendedJMenu menu)
	{
		for (String fontName : kFontNames)
		{
			JMenuItem item = addValueItem(menu, fontName, null, fontName);
			// Each item is drawn in its own font at the item's current size, so the menu previews
			// the fonts.
			item.setFont(new Font(fontName, Font.PLAIN, item.getFont().getSize()));
		}
	}
}
