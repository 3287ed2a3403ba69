package com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator;

import CH.ifa.draw.figures.PolyLineFigure;
import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.spec.server.KESEWidgetTypes;
import com.dorratra.wilyassert.Assertion;

import java.awt.Container;
import java.awt.Point;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Points are stored as flat widget properties. Point i has its x under "PointList"+(2i) and its y
 * under "PointList"+(2i+1).
 */
public class PolyLineFigureAdaptor extends FigureAdaptor implements
		KESEWidgetTypes {

	/**
	 * Inflate a widget into a figure.
	 * 
	 * This method sets the widget, creates the figure, sets the figure's
	 * attributes from the widget's properties and, if the widget has an ID,
	 * maps that ID to the figure in widgetIDToFigureMap.
	 * 
	 * It then verifies and sets a Polyline's points from a widget's properties.
	 */
	public Figure inflate(ESEWidget aWidget, HashMap widgetIDToFigureMap,
			Container parentView, Locale clientLocale)
			throws FigureAdaptorException {
		setWidget(aWidget);
		Figure aFigure = createFigure(parentView);
		aFigure.setAttribute("Locale", clientLocale);
		setFigure(aFigure);
		setFigureAttributesFromWidgetProperties();

		// If this figure has an ID, need to add this        
		// figure/widgetID pair to the mapping structure.        
		Integer widgetID = (Integer) aWidget.getProperties().get("ID");

		if (widgetID != null) {
			widgetIDToFigureMap.put(widgetID, aFigure);
		}
		
		// This cast holds because createFigure returns a PolyLineFigure. Any overriding
		// createFigure must keep returning one.
		PolyLineFigure polyLineFigure = (PolyLineFigure) aFigure;       
		Map widgetProperties = aWidget.getProperties();

		// Pairs are read from index 0 up to the first missing pair, so points after a gap are
		// never read. For example, PointList0=3, PointList1=4, PointList2=7, PointList3=9 gives
		// (3,4),(7,9).
		int j = 0;
		boolean hasMorePoints = true;
		while(hasMorePoints) {
		    Integer x = (Integer) widgetProperties.get("PointList" + (j*2));
		    Integer y = (Integer) widgetProperties.get("PointList" + (j*2 + 1));
		    // This fails when an x is present without its y, or a y without its x.
		    Assertion.wilyAssert((x != null) ? y != null : y == null);
		    if (x != null && y != null) {
		        polyLineFigure.addPoint(x.intValue(), y.intValue());
		    } else {
		        hasMorePoints = false; 
		    }
		    j++;
		}
		
		return aFigure;
	}
	
	/**
	 * Get the figure's point list and stuff it into the widget's properties 
	 */
	 public ESEWidget postProcessWidget (HashMap figureToWidgetIDMap) throws FigureAdaptorException {
	     Figure aFigure = getFigure();
	     Enumeration pointsEnumeration = ((PolyLineFigure) aFigure).points();
	     Map newWidgetProperties = new HashMap();
	     int j = 0;
	     while (pointsEnumeration.hasMoreElements()) {
	         Point aPoint = (Point) pointsEnumeration.nextElement();
	         newWidgetProperties.put("PointList" + (2 * j), new Integer(aPoint.x)); 
	         newWidgetProperties.put("PointList" + (2 * j + 1), new Integer(aPoint.y)); 
	         j++;
	     }
	     
	     ESEWidget resultWidget = addPropertiesToWidget(getWidget(), newWidgetProperties);
	     setWidget(resultWidget);
	     return resultWidget;	     
	 }

	public Figure createFigure(Container parentView) {
		return new PolyLineFigure();
	}

	public String getWidgetType() {
		return "Scribble";
	}

	public Class getFigureClass() {
		return PolyLineFigure.class;
	}

}
