/*
 * Opens the location map's alert metric pane when an object is left-clicked while the selection
 * tool is active, then refits the drawing. With another tool, or a click on no object, it does
 * nothing.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.mouse.event;

import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.interactive.tool.TSTool;
import com.dorratra.introscope.console.thornhill.ui.appmap.interactivity.tool.SelectionTool;
import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapMapPanel;

/** 
 * Shows the alert metric pane of the location map when an object 
 * is left-clicked with the selection tool
 * 
 */
public class LocationMapLeftclickActionProvider implements ITSLeftclickActionProvider
{
	private LocMapMapPanel fMap;

	public LocationMapLeftclickActionProvider (LocMapMapPanel map)
	{
		this.fMap = map;
	}

	public void ITSLeftclickActionProvider_doAction (TSEObject clickedTSObject)
	{
		TSTool activeTool = fMap.getCanvas().getToolManager().getActiveTool();
		if (clickedTSObject != null &&
				activeTool instanceof SelectionTool)
		{
			// Only ever opens the pane; a click while it is already shown keeps it open and just
			// refits.
			if ( !fMap.getController().isAlertMetricPaneDisplayed())
				fMap.getController().toggleAlertMetricPane();
			fMap.getController().getMapPanel().getCanvas().fitInCanvasAnimated();
		}
	}
}
