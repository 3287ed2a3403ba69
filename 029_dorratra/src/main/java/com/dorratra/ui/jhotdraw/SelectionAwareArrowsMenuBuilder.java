/*
 * Builds the arrow-tip submenu of lines: one icon-only item per arrow mode, whose value is that
 * mode as an Integer, with each icon drawing a horizontal line and the tips the mode asks for.
 */
package com.dorratra.ui.jhotdraw;

import CH.ifa.draw.figures.PolyLineFigure;

import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.ExtendedJMenu;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * The items of the arrows submenu of lines: no tips, a tip at the start, at the end, at both ends.
 */
public class SelectionAwareArrowsMenuBuilder extends ASelectionAwareMenuBuilder
{
	/**
	 * The order of this array is the order of the items in the menu.
	 */
	private static final int[] kArrowModes = { PolyLineFigure.ARROW_TIP_NONE, PolyLineFigure.ARROW_TIP_START,
		PolyLineFigure.ARROW_TIP_END, PolyLineFigure.ARROW_TIP_BOTH };

	public SelectionAwareArrowsMenuBuilder(IGenericServices genericServices, Component parentComponent,
		String propertyName)
	{
		super(genericServices, parentComponent, propertyName);
	}

	protected void addValueItems(ExtendedJMenu menu)
	{
		for (int mode : kArrowModes)
		{
			// No name is passed, so the item shows only its icon.
			addValueItem(menu, null, new ArrowIcon(mode), Integer.valueOf(mode));
		}
	}

	private static class ArrowIcon implements Icon
	{
		private final int fMode;

		ArrowIcon(int mode)
		{
			fMode = mode;
		}

		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			g.setColor(Color.black);
			// In the 28 by 12 icon the line runs at y + 6 from x + 1 to x + 26; each tip is a
			// triangle 6 wide and 8 high pointing at x or at x + 27.
			int middle = y + (getIconHeight() / 2);
			g.drawLine(x + 1, middle, x + getIconWidth() - 2, middle);
			if ((fMode == PolyLineFigure.ARROW_TIP_START) || (fMode == PolyLineFigure.ARROW_TIP_BOTH))
			{
				g.fillPolygon(new int[] { x, x + 6, x + 6 }, new int[] { middle, middle - 4, middle + 4 }, 3);
			}
			if ((fMode == PolyLineFigure.ARROW_TIP_END) || (fMode == PolyLineFigure.ARROW_TIP_BOTH))
			{
				int end = x + getIconWidth() - 1;
				g.fillPolygon(new int[] { end, end - 6, end - 6 }, new int[] { middle, middle - 4, middle + 4 }, 3);
			}
		}

		public int getIconWidth()
		{
			return 28;
		}

		public int getIconHeight()
		{
			return 12;
		}
	}
}
