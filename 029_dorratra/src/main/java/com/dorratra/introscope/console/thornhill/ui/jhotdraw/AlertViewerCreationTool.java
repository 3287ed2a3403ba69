package com.dorratra.introscope.console.thornhill.ui.jhotdraw;

import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.console.thornhill.manager.alert.AlertManager;
import com.dorratra.ui.jhotdraw.AspectConstrainedCreationTool;

import java.awt.Container;
import java.awt.Dimension;

/**
 * Represents a tool that is capable of creating AlertViewerFigures when canvas clicked.
 *
 * @see AlertViewerFigure
 */
public class AlertViewerCreationTool extends AspectConstrainedCreationTool {

    private final AlertManager fAlertManager;

	/**
     * Constructor.
     *
     * @param	editor	The DrawingEditor which manages current tool states
     * @param 	alertManager Information about created alerts for later association.
     */
    public AlertViewerCreationTool(DrawingEditor editor, AlertManager alertManager) {
        // The 3 by 1 dimension is the aspect constraint for figures drawn with this tool, so a new
        // figure is three units wide for each unit of height.
        super(editor, new Dimension(3, 1));
        fAlertManager = alertManager;
    }

    /**
     * Creates an AlertViewerFigure every time the tool is clicked.
     */
    protected Figure createFigure() {
        // The view is cast to Container because the figure takes its parent container from it.
        // Each click builds a new figure sharing the same alert manager.
        return new AlertViewerFigure(fAlertManager, (Container)view());
	}

}
