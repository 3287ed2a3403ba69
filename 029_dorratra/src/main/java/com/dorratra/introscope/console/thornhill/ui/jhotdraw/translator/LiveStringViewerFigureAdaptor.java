/*
 * Maps the "LiveString" widget type to a LiveStringViewerFigure, built from the data viewer
 * services and the parent view; getFigureClass reports the same class that createFigure builds.
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.spec.server.KESEWidgetTypes;
import com.dorratra.introscope.ui.dataviewer.LiveStringViewerFigure;

import java.awt.Container;

public class LiveStringViewerFigureAdaptor extends FigureAdaptor implements
		KESEWidgetTypes {

	public Figure createFigure(Container parentView) {
		return new LiveStringViewerFigure(this.getUserInterfaceServices()
				.getDataViewerServices(), parentView);
	}

	public String getWidgetType() {
		return "LiveString";
	}

	public Class getFigureClass() {
		return LiveStringViewerFigure.class;
	}

}
