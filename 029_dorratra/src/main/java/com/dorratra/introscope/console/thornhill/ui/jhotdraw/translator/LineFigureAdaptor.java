/*
 * Translates between widgets of type "Line" and two-point LineFigure objects. Inflation creates
 * the figure, applies widget properties and registers it under its "ID", but unlike the group
 * adaptor it does not apply the widget rectangle as a display box; the end points are set later in
 * postProcessFigure from the PointList properties. postProcessWidget writes every point of the
 * figure back as flattened PointList x/y pairs.
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator;

import CH.ifa.draw.figures.LineFigure;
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
 * This class translates to and from metric viewer Lines and widgets of type
 * "Line".
 */
public class LineFigureAdaptor extends FigureAdaptor implements KESEWidgetTypes {

	public LineFigureAdaptor() {
		super();
	} // end of class constructor

	/*
	 * @see
	 * com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#inflate
	 * (com.dorratra.introscope.spec.server.ESEWidget,
	 * java.util.HashMap, java.awt.Container, java.util.Locale)
	 */
	public Figure inflate(ESEWidget aWidget,
			HashMap widgetIDToFigureMap,
			Container parentView,
			Locale clientLocale) throws FigureAdaptorException {
		setWidget(aWidget);
		Figure aFigure = createFigure(parentView);
		aFigure.setAttribute("Locale", clientLocale);
		setFigure(aFigure);
		setFigureAttributesFromWidgetProperties();

		// A widget without an "ID" property is not registered, so no lookup by widget ID, such as
		// a connection's end, can find this figure.
		Integer widgetID = (Integer)aWidget.getProperties().get("ID");
		if (widgetID != null)
		{
			widgetIDToFigureMap.put(widgetID, aFigure);
		}
		return aFigure;
	} // end of method inflate

	/*
	 * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#postProcessFigure(java.util.HashMap)
	 */
	public void postProcessFigure(HashMap widgetIDToFigureMap) throws FigureAdaptorException {
		super.postProcessFigure(widgetIDToFigureMap);

		LineFigure lineFigure = (LineFigure)getFigure();

		ESEWidget aWidget = getWidget();
		Map widgetProperties = aWidget.getProperties();

		// Only the first two points are read: j = 0 uses PointList0 and PointList1 for the start,
		// j = 1 uses PointList2 and PointList3 for the end, each passed to setPointAt at index j.
		// Both coordinates of each point must be present.
		for (int j = 0; j < 2; j++) {
			Integer x = (Integer)widgetProperties.get("PointList" + (j * 2));
			Integer y = (Integer)widgetProperties.get("PointList" + (j * 2 + 1));
			Assertion.wilyAssert(x != null && y != null);
			lineFigure.setPointAt(new Point(x.intValue(), y.intValue()), j);
		} // end for
	} // end of method postProcessFigure

	/*
	 * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#postProcessWidget(java.util.HashMap)
	 */
	public ESEWidget postProcessWidget(HashMap figureToWidgetIDMap) throws FigureAdaptorException {
		super.postProcessWidget(figureToWidgetIDMap);
		Figure aFigure = getFigure();
		// Exact class match, so subclasses of LineFigure are rejected here.
		Assertion.wilyAssert(aFigure.getClass().equals(LineFigure.class));
		Enumeration pointsEnumeration = ((LineFigure)aFigure).points();
		int j = 0;
		Point aPoint;
		Map newWidgetProperties = new HashMap();
		// Point j becomes keys PointList(2j) and PointList(2j+1); points (10, 20) and (30, 40)
		// give PointList0=10, PointList1=20, PointList2=30, PointList3=40, which postProcessFigure
		// reads back. Further points would get higher keys that postProcessFigure does not read.
		while (pointsEnumeration.hasMoreElements()) {
			aPoint = (Point)pointsEnumeration.nextElement();
			newWidgetProperties.put("PointList" + (j*2), new Integer(aPoint.x));
			newWidgetProperties.put("PointList" + (j*2+1), new Integer(aPoint.y));
			j++;
		}
		ESEWidget resultWidget = addPropertiesToWidget(getWidget(), newWidgetProperties);
		setWidget(resultWidget);
		return resultWidget;
	} // end of method postProcessWidget

	/*
	 * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#createFigure(java.awt.Container)
	 */
	public Figure createFigure(Container parentView) {
		return new LineFigure();
	} // end of method createFigure

	/*
	 * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#getWidgetType()
	 */
	public String getWidgetType() {
		return "Line";
	} // end of method getWidgetType

	/*
	 * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#getFigureClass()
	 */
	public Class getFigureClass() {
		return LineFigure.class;
	} // end of method getFigureClass

} // end of LineFigureAdaptor class definition
