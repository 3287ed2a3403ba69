package com.dorratra.ui.jhotdraw;

import CH.ifa.draw.figures.RectangleFigure;

/**
 * Stands in a drawing for a widget whose type this console does not know: it keeps the widget type
 * so the widget can be saved back unchanged, and shows as a plain box.
 */
public class StubFigure extends RectangleFigure
{
	private static final long serialVersionUID = 1L;

	private final String fWidgetType;

	public StubFigure(String widgetType)
	{
		super();
		fWidgetType = widgetType;
	}

	public String getWidgetType()
	{
		return fWidgetType;
	}
}
