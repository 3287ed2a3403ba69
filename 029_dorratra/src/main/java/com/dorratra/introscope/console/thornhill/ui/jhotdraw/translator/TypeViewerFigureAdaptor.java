/*
 * Builds a TypeViewerFigure from the current widget's property map and, when converting back,
 * merges the figure's own widget properties into that widget. A widget must be set before
 * createFigure is called, since its properties are read there.
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.console.thornhill.ui.typeviewer.TypeViewerFigure;
import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.wilyassert.Assertion;

import java.awt.Container;
import java.util.HashMap;
import java.util.Map;

public class TypeViewerFigureAdaptor extends FigureAdaptor {
	public TypeViewerFigureAdaptor() {
	}
	
	public Figure createFigure(Container parentView) {
	    return new TypeViewerFigure(this.getUserInterfaceServices(), parentView, getWidget().getProperties());
	}

	public String getWidgetType() {
		return "TypeViewer";
	}
	
	public ESEWidget postProcessWidget (HashMap figureToWidgetIDMap) throws FigureAdaptorException {
	    // The base step runs first and its return value is not used; the widget then read through
	    // getWidget receives the figure's properties, and setWidget stores the merged result.
	    super.postProcessWidget(figureToWidgetIDMap);
	    Assertion.wilyAssert(getFigure() instanceof TypeViewerFigure);
	    TypeViewerFigure figure = (TypeViewerFigure) getFigure();
	    Map newWidgetProperties = figure.getWidgetProperties();
	    ESEWidget resultWidget = addPropertiesToWidget(getWidget(), newWidgetProperties);
	    setWidget(resultWidget);
	    return resultWidget;	     
	}
	
	public Class getFigureClass() {
		return TypeViewerFigure.class;
	}

}
