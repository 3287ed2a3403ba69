/*
 * Stand-in for Tom Sawyer Visualization's TSEZoomTool (com.tomsawyer, not served by any registry): the zoom tool: a click zooms in about the point, with shift out.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.interactive.swing.viewing.tool;

import java.awt.event.MouseEvent;

import com.tomsawyer.interactive.swing.tool.TSEWindowInputTool;

public class TSEZoomTool extends TSEWindowInputTool
{
	public void onMousePressed(MouseEvent event)
	{
		if (getSwingCanvas() == null)
		{
			return;
		}
		double factor = event.isShiftDown() ? 0.5 : 2.0;
		getSwingCanvas().getTransform().setScale(getSwingCanvas().getZoomLevel() * factor);
		getSwingCanvas().centerPointInCanvas(getWorldPoint(event), true);
	}
}
