package com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator;

import CH.ifa.draw.contrib.PolygonFigure;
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
 * Uses the same "PointList" pairing as PolyLineFigureAdaptor: x at even index 2k, and y at the odd
 * index after it.
 */
public class PolygonFigureAdaptor extends FigureAdaptor implements
		KESEWidgetTypes {
	public PolygonFigureAdaptor() {
	}
	

    /**
     * Inflate a widget into a figure.
     * 
     * This method sets the widget, creates the figure, sets the figure's
     * attributes from the widget's properties and, if the widget has an ID,
     * maps that ID to the figure in widgetIDToFigureMap.
     */
    public Figure inflate (ESEWidget aWidget, HashMap widgetIDToFigureMap, Container parentView, Locale clientLocale) throws FigureAdaptorException {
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
        
        return aFigure;
    }
	
	/**
	 * Verifies and sets the polygon's points from the widget's properties.
	 */
	public void postProcessFigure (HashMap widgetIDToFigureMap) throws FigureAdaptorException {
	    // super runs first. The points are then appended to whatever the figure already holds.
	    super.postProcessFigure(widgetIDToFigureMap);
	    PolygonFigure polygonFigure = (PolygonFigure) (getFigure());
	    ESEWidget aWidget = getWidget();
	    Map widgetProperties = aWidget.getProperties();

	    // Reading stops at the first index with no pair, so an empty list yields a polygon with no
	    // points. For example, PointList0=0, PointList1=0, PointList2=5, PointList3=0 gives
	    // (0,0),(5,0).
	    int k = 0;
	    boolean hasMorePoints = true;
	    while(hasMorePoints) {
	        Integer x = (Integer) widgetProperties.get("PointList" + (k*2));
	        Integer y = (Integer) widgetProperties.get("PointList" + (k*2 + 1));
	        // This fails when exactly one of x and y is present.
	        Assertion.wilyAssert((x != null) ? y != null : y == null);
	        if (x != null && y != null) {
	            polygonFigure.addPoint(x.intValue(), y.intValue());
	        } else {
	        	hasMorePoints = false;
	        }
	        k++;
	    }	   
	}
	
	/**
	 * Get the figure's point list and stuff it into the widget's properties 
	 */
	 public ESEWidget postProcessWidget (HashMap figureToWidgetIDMap) throws FigureAdaptorException {
	     Figure aFigure = getFigure();
	     // This is an exact class match, so a subclass of PolygonFigure fails the assertion even
	     // though the cast below would work.
	     Assertion.wilyAssert(aFigure.getClass().equals(PolygonFigure.class));
	     Enumeration pointsEnumeration = ((PolygonFigure) aFigure).points();
	     Map newWidgetProperties = new HashMap();
	     int k = 0;
	     while (pointsEnumeration.hasMoreElements()) {
	         Point aPoint = (Point) pointsEnumeration.nextElement();
	         newWidgetProperties.put("PointList" + (2 * k), new Integer(aPoint.x)); 
	         newWidgetProperties.put("PointList" + (2 * k + 1), new Integer(aPoint.y)); 
	         k++;
	     }
	     
	     ESEWidget resultWidget = addPropertiesToWidget(getWidget(), newWidgetProperties);
	     setWidget(resultWidget);
	     return resultWidget;	     
	 }

	public Figure createFigure(Container parentView) {
		return new PolygonFigure();
	}

	public String getWidgetType() {
		return "Polygon";
	}

	public Class getFigureClass() {
		return PolygonFigure.class;
	}

}
