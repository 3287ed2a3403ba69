/*
 * Stand-in for Tom Sawyer Visualization's TSEInteractiveZoomTool (com.tomsawyer, not served by any registry): the drag zoom tool: dragging up zooms in, down out.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.interactive.swing.viewing.tool;

import java.awt.event.MouseEvent;

import com.tomsawyer.interactive.swing.tool.TSEWindowInputTool;

public class TSEInteractiveZoomTool extends TSEWindowInputTool
{
	private int lastY;

	public void onMousePressed(MouseEvent event)
	{
		lastY = event.getY();
	}

	public void onMouseDragged(MouseEvent event)
	{
		if (getSwingCanvas() == null)
		{
			return;
		}
		double factor = Math.pow(1.01, lastY - event.getY());
		lastY = event.getY();
		getSwingCanvas().setZoomLevel(getSwingCanvas().getZoomLevel() * factor, true);
	}
}
