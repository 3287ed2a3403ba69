/*
 * Stand-in for Tom Sawyer Visualization's TSEPanTool (com.tomsawyer, not served by any registry): the pan tool: dragging moves the view.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.interactive.swing.viewing.tool;

import java.awt.Point;
import java.awt.event.MouseEvent;

import com.tomsawyer.interactive.swing.tool.TSEWindowInputTool;

public class TSEPanTool extends TSEWindowInputTool
{
	private Point last;

	public void onMousePressed(MouseEvent event)
	{
		last = event.getPoint();
	}

	public void onMouseDragged(MouseEvent event)
	{
		if (getSwingCanvas() == null || last == null)
		{
			return;
		}
		getSwingCanvas().scrollBy(last.x - event.getX(), last.y - event.getY(), true);
		last = event.getPoint();
	}
}
