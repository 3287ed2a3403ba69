/*
 * Builds the text alignment submenu: one localized item per alignment, whose value is the
 * alignment index as an Integer, with an icon of four ragged lines laid out the way that alignment
 * places text.
 */
package com.dorratra.ui.jhotdraw;

import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.ExtendedJMenu;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * The items of the text alignment submenu: left, center and right (TextAlign 0, 1, 2).
 */
public class SelectionAwareTextAlignMenuBuilder extends ASelectionAwareMenuBuilder
{
	private static final String[] kNameKeys = { "LeftAlignMenuItemName", "CenterAlignMenuItemName", "RightAlignMenuItemName" };

	public SelectionAwareTextAlignMenuBuilder(IGenericServices genericServices, Component parentComponent,
		String propertyName)
	{
		super(genericServices, parentComponent, propertyName);
	}

	protected void addValueItems(ExtendedJMenu menu)
	{
		// The index is both the key into kNameKeys and the item's value, so the keys must stay in
		// the order left, center, right.
		for (int alignment = 0; alignment < kNameKeys.length; alignment++)
		{
			String name = getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(kNameKeys[alignment]);
			addValueItem(menu, name, new AlignIcon(alignment), Integer.valueOf(alignment));
		}
	}

	private static class AlignIcon implements Icon
	{
		private final int fAlignment;

		AlignIcon(int alignment)
		{
			fAlignment = alignment;
		}

		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			g.setColor(Color.black);
			int[] widths = { 14, 8, 12, 6 };
			for (int i = 0; i < widths.length; i++)
			{
				// Lines are offset inside the 16 wide icon: for width 8, center starts at 4, right
				// at 8 and left at 0; rows fall at y + 1, 4, 7 and 10.
				int lineX = x + ((fAlignment == 1) ? (16 - widths[i]) / 2 : (fAlignment == 2) ? 16 - widths[i] : 0);
				g.drawLine(lineX, y + 1 + (i * 3), lineX + widths[i], y + 1 + (i * 3));
			}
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
