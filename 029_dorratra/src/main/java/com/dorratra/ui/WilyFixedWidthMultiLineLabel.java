/*
 * Computes a preferred size for a wrapping label at a fixed width. The text is split into
 * paragraphs at newlines, each paragraph's wrapped lines are counted with the font metrics, and
 * the height is the total line count times the font height. The painting itself is left to the
 * inherited text area.
 */
package com.dorratra.ui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.util.StringTokenizer;

/**
 * A multi-line label whose preferred width is fixed: its text wraps at that width and its
 * preferred height is that of the wrapped lines.
 */
public class WilyFixedWidthMultiLineLabel
	extends WilyMultiLineLabel
{
	private static final long serialVersionUID = 5709312154562734911L;

	private int fMaxMessageWidthInPixels;

	public WilyFixedWidthMultiLineLabel(String text, int maxMessageWidthInPixels)
	{
		super(text);
		fMaxMessageWidthInPixels = maxMessageWidthInPixels;
	}

	public int getMaxMessageWidthInPixels()
	{
		return fMaxMessageWidthInPixels;
	}

	public void setMaxMessageWidthInPixels(int maxMessageWidthInPixels)
	{
		fMaxMessageWidthInPixels = maxMessageWidthInPixels;
		revalidate();
	}

	public Dimension getPreferredSize()
	{
		if (isPreferredSizeSet())
		{
			return super.getPreferredSize();
		}
		Insets insets = getInsets();
		FontMetrics metrics = getFontMetrics(getFont());
		// At least one pixel wide, so a zero or negative setting cannot produce a zero-width size.
		int width = Math.max(fMaxMessageWidthInPixels, 1);
		int lines = 0;
		String text = getText() == null ? "" : getText();
		// The -1 limit keeps trailing empty strings, so a text ending in a newline still counts
		// its empty last line.
		String[] paragraphs = text.split("\n", -1);
		for (String paragraph : paragraphs)
		{
			lines += countWrappedLines(paragraph, metrics, width);
		}
		// Empty text still reserves one line of height.
		return new Dimension(width + insets.left + insets.right, Math.max(lines, 1) * metrics.getHeight() + insets.top
			+ insets.bottom);
	}

	private static int countWrappedLines(String paragraph, FontMetrics metrics, int width)
	{
		int lines = 1;
		int lineWidth = 0;
		// Spaces are returned as tokens too, so their widths count toward the line width.
		StringTokenizer words = new StringTokenizer(paragraph, " ", true);
		while (words.hasMoreTokens())
		{
			int wordWidth = metrics.stringWidth(words.nextToken());
			// A token that does not fit starts a new line, unless the line is empty. This way a
			// single word wider than the width takes one line instead of looping. At width 100,
			// tokens of 60, 5 and 60 reach 125 > 100 on the third token, giving 2 lines.
			if (lineWidth > 0 && lineWidth + wordWidth > width)
			{
				lines++;
				lineWidth = 0;
			}
			lineWidth += wordWidth;
		}
		return lines;
	}
}
