/*
 * Maps the "Rectangle" widget type to a plain RectangleFigure; createFigure ignores the parent
 * view, and getFigureClass reports the class that createFigure builds.
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator;

import CH.ifa.draw.figures.RectangleFigure;
import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.spec.server.KESEWidgetTypes;

import java.awt.Container;

public class RectangleFigureAdaptor extends FigureAdaptor implements
		KESEWidgetTypes {
    
    public Figure createFigure(Container parentView) {
        return new RectangleFigure();
	}

	public String getWidgetType() {
		return "Rectangle";
	}

	public Class getFigureClass() {
		return RectangleFigure.class;
	}

	
}
