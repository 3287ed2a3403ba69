/*
 * Stand-in for Tom Sawyer Visualization's TSEFont (com.tomsawyer, not served by any registry): a font, also written as text "family-style-size".
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.awt;

import java.awt.Font;

public class TSEFont
{
	private final Font font;

	public TSEFont(Font font)
	{
		this.font = font;
	}

	/** A font from "family-style-size", e.g. "SansSerif-plain-10". */
	public TSEFont(String text)
	{
		this(Font.decode(text));
	}

	/** The font scaled to the view; shrunk further so the text fits the width when one is given. */
	public Font getScaledFont(double scale, String text, int width)
	{
		Font scaled = font.deriveFont((float) Math.max(1, font.getSize2D() * scale));
		if (text != null && width > 0)
		{
			java.awt.FontMetrics fm = java.awt.Toolkit.getDefaultToolkit().getFontMetrics(scaled);
			int textWidth = fm.stringWidth(text);
			if (textWidth > width)
			{
				scaled = scaled.deriveFont(Math.max(1f, scaled.getSize2D() * width / textWidth));
			}
		}
		return scaled;
	}

	public Font getFont()
	{
		return font;
	}

	public String toString()
	{
		String style = font.isBold() ? (font.isItalic() ? "bolditalic" : "bold") : (font.isItalic() ? "italic" : "plain");
		return font.getFamily() + "-" + style + "-" + font.getSize();
	}
}
