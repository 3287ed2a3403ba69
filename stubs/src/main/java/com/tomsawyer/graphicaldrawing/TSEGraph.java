/*
 * Stand-in for Tom Sawyer Visualization's TSEGraph (com.tomsawyer, not served by any registry): a drawn graph.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing;

import java.util.ArrayList;
import java.util.List;

import com.tomsawyer.drawing.TSDGraph;

public class TSEGraph extends TSDGraph implements TSEObject
{
	public List selectedNodes()
	{
		List<Object> result = new ArrayList<Object>();
		for (Object node : nodes())
		{
			if (((TSEObject) node).isSelected())
			{
				result.add(node);
			}
		}
		return result;
	}

	public List selectedEdges()
	{
		List<Object> result = new ArrayList<Object>();
		for (Object edge : edges())
		{
			if (((TSEObject) edge).isSelected())
			{
				result.add(edge);
			}
		}
		return result;
	}

	public boolean hasSelected()
	{
		return !selectedNodes().isEmpty() || !selectedEdges().isEmpty();
	}

	public com.tomsawyer.graphicaldrawing.ui.simple.TSEBackgroundGraphUI getGraphUI()
	{
		return (com.tomsawyer.graphicaldrawing.ui.simple.TSEBackgroundGraphUI) getUI();
	}

	/** Hands the event to the event manager of the graph's manager. */
	public void fireEvent(com.tomsawyer.util.event.TSEvent event)
	{
		if (getOwnerGraphManager() instanceof TSEGraphManager)
		{
			((TSEGraphManager) getOwnerGraphManager()).getEventManager().fireEvent(event);
		}
	}
}
