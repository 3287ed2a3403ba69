package com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.spec.server.KESEWidgetTypes;
import com.dorratra.introscope.ui.dataviewer.LiveDialMeterViewerFigure;

import java.awt.Container;

/**
 * Translates between LiveDialMeterViewerFigure and widgets of type "LiveDialMeter"; inflation and
 * deflation are inherited unchanged from FigureAdaptor.
 */
public class LiveDialMeterViewerFigureAdaptor extends FigureAdaptor implements KESEWidgetTypes {

	/**
	 * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#createFigure(java.awt.Container)
	 */
	public Figure createFigure(Container parentView) {
		// The figure is built with the data viewer services and the view it will be shown in.
		return new LiveDialMeterViewerFigure(getUserInterfaceServices().getDataViewerServices(), parentView);
	} // end of method createFigure

	/**
	 * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#getWidgetType()
	 */
	public String getWidgetType() {
		return "LiveDialMeter";
	} // end of method getWidgetType

	/**
	 * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#getFigureClass()
	 */
	public Class getFigureClass() {
		return LiveDialMeterViewerFigure.class;
	} // end of method getFigureClass

} // end of LiveDialMeterViewerFigureAdaptor class definition
