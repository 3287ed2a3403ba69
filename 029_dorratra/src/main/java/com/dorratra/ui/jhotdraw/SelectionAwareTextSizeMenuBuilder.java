/*
 * Builds the font size submenu: one item per point size, labelled with the number and carrying it
 * as an Integer value, in ascending order.
 */
package com.dorratra.ui.jhotdraw;

import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.ExtendedJMenu;

import java.awt.Component;

/**
 * The items of the font size submenu (point sizes).
 */
public class SelectionAwareTextSizeMenuBuilder extends ASelectionAwareMenuBuilder
{
	private static final int[] kSizes = { 8, 9, 10, 11, 12, 14, 16, 18, 20, 24, 28, 36, 48, 72 };

	public SelectionAwareTextSizeMenuBuilder(IGenericServices genericServices, Component parentComponent,
		String propertyName)
	{
		super(genericServices, parentComponent, propertyName);
	}

	protected void addValueItems(ExtendedJMenu menu)
	{
		for (int size : kSizes)
		{
			addValueItem(menu, Integer.toString(size), null, Integer.valueOf(size));
		}
	}
}
