/*
 * Replaces the basic label painting so that a label's text is split at each newline and drawn line
 * by line. getPreferredSize and paint split the text with the same getLines helper, so the size
 * asked for matches what is drawn.
 */
package com.dorratra.ui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * Paints a label's text over several lines, one per line break in the text.
 */
public class MultiLineLabelUI
	extends BasicLabelUI
{
	/**
	 * Width is the widest line plus the side insets; height is one font height per line plus the
	 * top and bottom insets. For example, 3 lines at a font height of 15 with insets of 2 give 3 *
	 * 15 + 4 = 49.
	 */
	public Dimension getPreferredSize(JComponent component)
	{
		JLabel label = (JLabel) component;
		String[] lines = getLines(label);
		FontMetrics metrics = label.getFontMetrics(label.getFont());
		int width = 0;
		for (String line : lines)
		{
			width = Math.max(width, metrics.stringWidth(line));
		}
		Insets insets = label.getInsets();
		return new Dimension(width + insets.left + insets.right, lines.length * metrics.getHeight() + insets.top
			+ insets.bottom);
	}

	public void paint(Graphics graphics, JComponent component)
	{
		JLabel label = (JLabel) component;
		String[] lines = getLines(label);
		FontMetrics metrics = label.getFontMetrics(label.getFont());
		Insets insets = label.getInsets();
		graphics.setFont(label.getFont());
		// A disabled label is drawn in a darker shade of its background instead of its foreground.
		graphics.setColor(label.isEnabled() ? label.getForeground() : label.getBackground().darker());
		int y = insets.top + metrics.getAscent();
		for (String line : lines)
		{
			int x = insets.left;
			if (label.getHorizontalAlignment() == JLabel.CENTER)
			{
				// Centering uses the full label width and ignores the insets.
				x = (label.getWidth() - metrics.stringWidth(line)) / 2;
			}
			else if (label.getHorizontalAlignment() == JLabel.RIGHT || label.getHorizontalAlignment() == JLabel.TRAILING)
			{
				x = label.getWidth() - insets.right - metrics.stringWidth(line);
			}
			graphics.drawString(line, x, y);
			y += metrics.getHeight();
		}
	}

	private static String[] getLines(JLabel label)
	{
		// Null text yields no lines, so the preferred size is just the insets. split also drops
		// trailing empty lines, so "a\nb\n" gives two lines.
		return label.getText() == null ? new String[0] : label.getText().split("\n");
	}
}
