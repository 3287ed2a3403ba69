/*
 * Translates between widgets of type "Connection" and LineConnection figures, reusing the
 * poly-line handling of its superclass. Ends are not wired during inflation; postProcessFigure
 * does it afterwards by looking up the widgets named in ConnectionStartWidgetID and
 * ConnectionEndWidgetID in widgetIDToFigureMap, which by then must hold the inflated figures. In
 * the other direction, postProcessWidget writes the connected figures' widget IDs and the end
 * coordinates back as widget properties. An end with no matching figure is anchored to a zero-size
 * rectangle.
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator;

import CH.ifa.draw.figures.LineConnection;
import CH.ifa.draw.figures.RectangleFigure;
import CH.ifa.draw.framework.Connector;
import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.spec.server.KESEWidgetTypes;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.wilyassert.Assertion;

import java.awt.Container;
import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

/**
 * This class translates to and from LineConnection Figures and widgets of type
 * "Connection".
 */
public class LineConnectionFigureAdaptor extends PolyLineFigureAdaptor implements KESEWidgetTypes {

	public LineConnectionFigureAdaptor() {
		super();
	} // end of class constructor

	/*
	 * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#postProcessFigure(java.util.HashMap)
	 */
	public void postProcessFigure(HashMap widgetIDToFigureMap) throws FigureAdaptorException {
		super.postProcessFigure(widgetIDToFigureMap);
		LineConnection connectionFigure = (LineConnection)getFigure();
		ESEWidget aWidget = getWidget();
		Map widgetProperties = aWidget.getProperties();
		Figure startFigure;
		Integer startPointX;
		Integer startPointY;
		Integer endPointX;
		Integer endPointY;
		Integer startWidgetID;
		Integer endWidgetID;
		startWidgetID = (Integer)widgetProperties.get("ConnectionStartWidgetID");
		// A missing ConnectionStartWidgetID, or an ID with no figure in the map, leaves
		// startFigure null and selects the unattached branch below.
		startFigure = (Figure)widgetIDToFigureMap.get(startWidgetID);
		startPointX = (Integer)widgetProperties.get("ConnectionStartPointX");
		startPointY = (Integer)widgetProperties.get("ConnectionStartPointY");
		// The coordinates are required even when a start figure exists, since they choose the
		// connector on that figure and become the line's start point.
		if (startPointX == null || startPointY == null)
		{
			throw new FigureAdaptorException(Messages.getString("LineConnectionFigureAdaptor.MissingStartPointError_Log"));
		}
		if (startFigure != null) {
			// The connector is picked from the stored point; when connectorAt gives null for it,
			// the connection cannot be attached and an error is thrown.
			Connector startConnector = startFigure.connectorAt(startPointX.intValue(), startPointY.intValue());
			//based on the startPoint
			if (startConnector == null)
			{
				throw new FigureAdaptorException(Messages.getString("LineConnectionFigureAdaptor.InvalidStartPointError_Log"));
			}
			connectionFigure.connectStart(startConnector);
		} else {
			/**
			 * Create a fake connection figure via a rectangle with 0 size at
			 * (startPointX, startPointY)
			 */
			Point origin = new Point(startPointX.intValue(), startPointY.intValue());
			Point corner = new Point(startPointX.intValue(), startPointY.intValue());
			// A degenerate rectangle at the stored point, for example origin and corner both (40,
			// 60), gives the connection a start connector without any drawing widget behind it; it
			// is not entered in widgetIDToFigureMap.
			RectangleFigure fakeRect = new RectangleFigure(origin, corner);
			connectionFigure.connectStart(fakeRect.connectorAt(0, 0));
		}
		// Applied after connectStart so the line's start point matches the coordinates saved in
		// the widget.
		connectionFigure.startPoint(startPointX.intValue(), startPointY.intValue());
		endWidgetID = (Integer)widgetProperties.get("ConnectionEndWidgetID");
		endPointX = (Integer)widgetProperties.get("ConnectionEndPointX");
		endPointY = (Integer)widgetProperties.get("ConnectionEndPointY");
		// The end is resolved the same way as the start: lookup by ConnectionEndWidgetID, required
		// coordinates, then either a connector on the found figure or a zero-size anchor
		// rectangle.
		Figure endFigure = (Figure)widgetIDToFigureMap.get(endWidgetID);
		if (endPointX == null || endPointY == null)
		{
			throw new FigureAdaptorException(Messages.getString("LineConnectionFigureAdaptor.MissingEndPointError_Log"));
		}
		if (endFigure != null) {
			Connector endConnector = endFigure.connectorAt(endPointX.intValue(), endPointY.intValue());
			//based on the endPoint
			if (endConnector == null)
			{
				throw new FigureAdaptorException(Messages.getString("LineConnectionFigureAdaptor.InvalidEndPointError_Log"));
			}
			connectionFigure.connectEnd(endConnector);
		} else {
			/**
			 * Create a fake connection figure via a rectangle with 0 size at
			 * (endPointX, endPointY)
			 */
			Point origin = new Point(endPointX.intValue(), endPointY.intValue());
			Point corner = new Point(endPointX.intValue(), endPointY.intValue());
			RectangleFigure fakeRect = new RectangleFigure(origin, corner);
			connectionFigure.connectEnd(fakeRect.connectorAt(0, 0));
		}
		connectionFigure.endPoint(endPointX.intValue(), endPointY.intValue());
	} // end of method postProcessFigure
	
	/*
	 * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#postProcessWidget(java.util.HashMap)
	 */
	public ESEWidget postProcessWidget(HashMap figureToWidgetIDMap) throws FigureAdaptorException {
		super.postProcessWidget(figureToWidgetIDMap);
		Figure aFigure = getFigure();
		Assertion.wilyAssert(aFigure instanceof LineConnection);
		LineConnection connectionFigure = (LineConnection) aFigure;
		Map newWidgetProperties = new HashMap();
		// A start figure with no entry in figureToWidgetIDMap, such as an anchor rectangle that
		// was never deflated, leaves ConnectionStartWidgetID out, so on the next inflation that
		// end is again unattached.
		if (figureToWidgetIDMap.get(connectionFigure.startFigure()) != null) {
			newWidgetProperties.put("ConnectionStartWidgetID", figureToWidgetIDMap.get(connectionFigure.startFigure()));
		} else {
			//no startFigure, so therefore connection doesn't connect to anything
		}
		// Coordinates are written for both ends whether or not a widget ID was found, matching
		// postProcessFigure, which throws when they are absent.
		newWidgetProperties.put("ConnectionStartPointX", new Integer(connectionFigure.startPoint().x));
		newWidgetProperties.put("ConnectionStartPointY", new Integer(connectionFigure.startPoint().y));
		if (figureToWidgetIDMap.get(connectionFigure.endFigure()) != null) {
			newWidgetProperties.put("ConnectionEndWidgetID", figureToWidgetIDMap.get(connectionFigure.endFigure()));
		} else {
			//no endFigure, so therefore connection doesn't connect to anything
		}
		newWidgetProperties.put("ConnectionEndPointX", new Integer(connectionFigure.endPoint().x));
		newWidgetProperties.put("ConnectionEndPointY", new Integer(connectionFigure.endPoint().y));
		// Only the connection keys are supplied here; addPropertiesToWidget combines them with the
		// current widget and the result becomes this adaptor's widget.
		ESEWidget resultWidget = addPropertiesToWidget(getWidget(), newWidgetProperties);
		setWidget(resultWidget);
		return resultWidget;
	} // end of method postProcessWidget

	/*
	 * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#createFigure(java.awt.Container)
	 */
	public Figure createFigure(Container parentView) {
		return new LineConnection();
	} // end of method createFigure

	/*
	 * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#getFigureClass()
	 */
	public Class getFigureClass() {
		return LineConnection.class;
	} // end of method getFigureClass

	/*
	 * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#getWidgetType()
	 */
	public String getWidgetType() {
		return "Connection";
	} // end of method getWidgetType

} // end of LineConnectionFigureAdaptor class definition
