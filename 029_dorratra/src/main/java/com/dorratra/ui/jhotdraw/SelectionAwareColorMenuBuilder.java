/*
 * Builds a color submenu: a labelled swatch item per standard color, whose value is that Color,
 * and a final "..." item whose value is a private marker object; chooseValue turns that marker
 * into the color picked in a color chooser and passes every other value on.
 */
package com.dorratra.ui.jhotdraw;

import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.ExtendedJMenu;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JColorChooser;

/**
 * The items of a color submenu (fill, pen or text color): a swatch per standard color, and one that
 * opens a color chooser.
 */
public class SelectionAwareColorMenuBuilder extends ASelectionAwareMenuBuilder
{
	private static final Color[] kColors = {
		Color.black, Color.darkGray, Color.gray, Color.lightGray, Color.white, Color.red, Color.orange,
		Color.yellow, Color.green, Color.cyan, Color.blue, Color.magenta, Color.pink,
	};

	/**
	 * Compared by identity in chooseValue, so no Color can be mistaken for it.
	 */
	private static final Object kChooseColor = new Object();

	public SelectionAwareColorMenuBuilder(IGenericServices genericServices, Component parentComponent,
		String propertyName)
	{
		super(genericServices, parentComponent, propertyName);
	}

	protected void addValueItems(ExtendedJMenu menu)
	{
		for (Color color : kColors)
		{
			// The label is the RGB in hex with alpha masked off and no zero padding: red gives
			// #ff0000, black gives #0.
			addValueItem(menu, "#" + Integer.toHexString(color.getRGB() & 0xFFFFFF), new SwatchIcon(color), color);
		}
		addValueItem(menu, "...", null, kChooseColor);
	}

	protected Object chooseValue(Object itemValue)
	{
		if (itemValue == kChooseColor)
		{
			// The dialog starts at white, takes the property name as its title, and returns null
			// when cancelled.
			return JColorChooser.showDialog(getParentComponent(), getPropertyName(), Color.white);
		}
		return itemValue;
	}

	private static class SwatchIcon implements Icon
	{
		private final Color fColor;

		SwatchIcon(Color color)
		{
			fColor = color;
		}

		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			g.setColor(fColor);
			g.fillRect(x, y, getIconWidth(), getIconHeight());
			g.setColor(Color.black);
			g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
		}

		public int getIconWidth()
		{
			return 16;
		}

		public int getIconHeight()
		{
			return 12;
		}
	}
}
