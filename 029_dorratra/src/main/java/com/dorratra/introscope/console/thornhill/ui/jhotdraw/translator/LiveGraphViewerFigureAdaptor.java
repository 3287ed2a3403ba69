/*
 * Maps the "LiveGraph" widget type to a LiveGraphViewerFigure, built from the data viewer services
 * and the parent view; getFigureClass reports the same class that createFigure builds.
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.spec.server.KESEWidgetTypes;
import com.dorratra.introscope.ui.dataviewer.LiveGraphViewerFigure;

import java.awt.Container;

public class LiveGraphViewerFigureAdaptor extends FigureAdaptor implements
		KESEWidgetTypes {

	public Figure createFigure(Container parentView) {
		return new LiveGraphViewerFigure(this.getUserInterfaceServices()
				.getDataViewerServices(), parentView);
	}

	public String getWidgetType() {
		return "LiveGraph";
	}

	public Class getFigureClass() {
		return LiveGraphViewerFigure.class;
	}

}
