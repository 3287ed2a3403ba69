package com.dorratra.introscope.console.thornhill.ui.jhotdraw;

import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.Tool;

import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;

/**
 * Supplies a Tool for a drawing editor.
 *
 */
public abstract class AToolFactory {

	/**
	 * Gets the tool for the given user interface services and drawing editor.
	 */
    public abstract Tool getTool(IUserInterfaceServices uiServices, DrawingEditor editor);

}
