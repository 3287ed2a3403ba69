package com.dorratra.ui.jhotdraw;

import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.figures.TextTool;

/**
 * The text tool of the dashboard editor; its prototype is an {@link ExtendedTextFigure}, whose text
 * may span several lines.
 */
public class MultilineTextTool extends TextTool
{
	public MultilineTextTool(DrawingEditor editor, Figure prototype)
	{
		super(editor, prototype);
	}
}
