/*
 * Maps the "LiveAlert" widget type to AlertViewerFigure, building each figure from the alert
 * manager reached through this adaptor's user interface services.
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.console.thornhill.ui.jhotdraw.AlertViewerFigure;
import com.dorratra.introscope.spec.server.KESEWidgetTypes;

import java.awt.Container;

public class AlertViewerFigureAdaptor extends FigureAdaptor implements
        KESEWidgetTypes {
    @Override
	public Figure createFigure(Container parentView) {
        return new AlertViewerFigure(getUserInterfaceServices().getAllManagersHandle().getAlertManager(), parentView);
    }

    @Override
	public String getWidgetType() {
        // Because this type starts with "Live", the base class also copies Frequency and
        // HistoricalQueryRange onto the figure.
        return "LiveAlert";
    }

    @Override
	public Class getFigureClass() {
        return AlertViewerFigure.class;
    }
}
