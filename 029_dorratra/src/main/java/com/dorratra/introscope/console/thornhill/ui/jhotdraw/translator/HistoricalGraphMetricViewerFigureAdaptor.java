package com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.spec.server.KESEWidgetTypes;
import com.dorratra.introscope.ui.dataviewer.historical.HistoricalGraphMetricViewerFigure;

import java.awt.Container;

/**
 * Translates between HistoricalGraphMetricViewerFigure and widgets of type "HistoricalGraph";
 * inflation and deflation are inherited unchanged from FigureAdaptor.
 */
public class HistoricalGraphMetricViewerFigureAdaptor extends FigureAdaptor implements KESEWidgetTypes {

	/**
	 * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#createFigure(java.awt.Container)
	 */
	public Figure createFigure(Container parentView) {
		// The figure is built with the data viewer services and the view it will be shown in.
		return new HistoricalGraphMetricViewerFigure(getUserInterfaceServices().getDataViewerServices(), parentView);
	} // end of method createFigure

	/**
	 * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#getWidgetType()
	 */
	public String getWidgetType() {
		return "HistoricalGraph";
	} // end of method getWidgetType

	/**
	 * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#getFigureClass()
	 */
	public Class getFigureClass() {
		return HistoricalGraphMetricViewerFigure.class;
	} // end of method getFigureClass

} // end of HistoricalGraphMetricViewerFigureAdaptor class definition
