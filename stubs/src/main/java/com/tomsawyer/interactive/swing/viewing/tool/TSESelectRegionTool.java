/*
 * Stand-in for Tom Sawyer Visualization's TSESelectRegionTool (com.tomsawyer, not served by any registry): the region selection tool: the nodes inside a dragged rectangle become selected.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.interactive.swing.viewing.tool;

import java.awt.event.MouseEvent;

import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.drawing.geometry.TSConstRect;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.interactive.swing.tool.TSEWindowInputTool;

public class TSESelectRegionTool extends TSEWindowInputTool
{
	private TSConstPoint start;

	public void onMousePressed(MouseEvent event)
	{
		start = getSwingCanvas() != null ? getWorldPoint(event) : null;
	}

	public void onMouseReleased(MouseEvent event)
	{
		if (start == null || getGraph() == null)
		{
			return;
		}
		TSConstPoint end = getWorldPoint(event);
		TSConstRect region = new TSConstRect(start.getX(), start.getY(), end.getX(), end.getY());
		for (Object n : getGraph().nodes())
		{
			TSENode node = (TSENode) n;
			getGraphManager().setSelected(node, region.contains(node.getBounds()));
		}
		start = null;
		getSwingCanvas().fastRepaint();
	}
}
