/*
 * Wraps a component as a dockable app-map panel, docked unless floating is passed as true.
 * tearDown casts the wrapped component to AppMapAlertDetailPanel, so it must only be called on a
 * panel that wraps one.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.ADockablePanel;

import javax.swing.JComponent;

public class AppMapDockablePanel extends ADockablePanel
{
	private static final long serialVersionUID = -6069892804818173425L;

	AppMapDockablePanel( final JComponent component, final String title, final ImageBroker imageBroker)
	{
		this( component, title, imageBroker, false);
	}
	
	AppMapDockablePanel( final JComponent component, final String title, final ImageBroker imageBroker, boolean floating)
	{
		super( component, title, imageBroker, floating);
	}
	
	public void tearDown() {
		((AppMapAlertDetailPanel) fComponent).tearDown();
	}
	
}
