/*
 * Contract for console menu contributions: each supplies a Swing action built from the console
 * controller and parent frame.
 */
package com.dorratra.introscope.console.thornhill.ui.extension;

import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.ui.swing.ExtendedJFrame;

import javax.swing.Action;

public interface IConsoleMenuPlugin {
    
	Action getAction(final ThornhillUserInterface controller, ExtendedJFrame parentComponent);
	
}
