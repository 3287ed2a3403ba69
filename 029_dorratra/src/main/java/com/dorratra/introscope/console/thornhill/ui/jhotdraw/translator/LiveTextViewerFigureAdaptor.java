/*
 * Maps the "LiveText" widget type to a LiveTextViewerFigure, built from the data viewer services
 * and the parent view; getFigureClass reports the same class that createFigure builds.
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.spec.server.KESEWidgetTypes;
import com.dorratra.introscope.ui.dataviewer.LiveTextViewerFigure;

import java.awt.Container;

public class LiveTextViewerFigureAdaptor extends FigureAdaptor implements
		KESEWidgetTypes {

	public Figure createFigure(Container parentView) {
		return new LiveTextViewerFigure(this.getUserInterfaceServices()
				.getDataViewerServices(), parentView);
	}

	public String getWidgetType() {
		return "LiveText";
	}

	public Class getFigureClass() {
		return LiveTextViewerFigure.class;
	}

}
