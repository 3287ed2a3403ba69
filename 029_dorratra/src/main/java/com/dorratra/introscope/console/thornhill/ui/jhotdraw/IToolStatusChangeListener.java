/*
 * Receives notice when a drawing tool finishes or the current tool changes.
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw;

import CH.ifa.draw.framework.Tool;

public interface IToolStatusChangeListener
{
	public void toolDone();
	public void toolChanged(String string, Tool tool);
}
