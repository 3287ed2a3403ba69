/*
 * Stand-in for Tom Sawyer Visualization's TSRenderingManager (com.tomsawyer, not served by any registry): the painter of a graph manager's main graph: background, edges, nodes, expanded child graphs (and, above them, the edges to nodes nested in them).
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.canvas.rendering;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

import com.tomsawyer.canvas.rendering.awt.TSEDefaultGraphics;
import com.tomsawyer.graph.TSEdge;
import com.tomsawyer.graph.TSGraph;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.graphicaldrawing.TSTransform;
import com.tomsawyer.graphicaldrawing.awt.TSEGraphics;
import com.tomsawyer.graphicaldrawing.ui.TSEObjectUI;

public class TSRenderingManager
{
	private final TSEGraphManager graphManager;
	private final TSEGraphics graphics;

	public TSRenderingManager(TSEGraphManager graphManager, TSEGraphics graphics)
	{
		this.graphManager = graphManager;
		this.graphics = graphics;
	}

	/** Paints the main display graph on the manager's graphics. */
	public void draw()
	{
		draw(graphics.getGraphics(), graphics.getTSTransform());
	}

	public TSEGraphManager getGraphManager()
	{
		return graphManager;
	}

	/** Paints the main display graph through the transform. */
	public void draw(Graphics2D g, TSTransform transform)
	{
		if (graphManager == null || graphManager.getMainDisplayGraph() == null)
		{
			return;
		}
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		TSEGraphics graphics = new TSEDefaultGraphics(g, transform);
		TSEGraph main = graphManager.getMainDisplayGraph();
		if (main.getUI() != null)
		{
			main.getUI().draw(graphics);
		}
		drawGraph(graphics, main);
		for (Object e : graphManager.intergraphEdges())
		{
			TSEEdge edge = (TSEEdge) e;
			if (visible(edge.getSourceNode()) && visible(edge.getTargetNode()))
			{
				drawObject(graphics, edge);
			}
		}
	}

	/** Whether a node is in the main graph or in the child graph of an expanded, visible node. */
	private boolean visible(Object node)
	{
		TSGraph g = node instanceof TSENode ? ((TSENode) node).getOwnerGraph() : null;
		while (g != null)
		{
			if (g == graphManager.getMainDisplayGraph())
			{
				return true;
			}
			if (!(g.getParent() instanceof TSENode) || !((TSENode) g.getParent()).isExpanded())
			{
				return false;
			}
			g = g.getParent().getOwnerGraph();
		}
		return false;
	}

	private void drawGraph(TSEGraphics graphics, TSGraph graph)
	{
		drawEdges(graphics, graph, true);
		for (Object n : graph.nodes())
		{
			TSENode node = (TSENode) n;
			drawObject(graphics, node);
			if (node.isExpanded())
			{
				drawGraph(graphics, node.getChildGraph());
			}
		}
		// the graph's edges to nodes nested in its expanded nodes show above those
		drawEdges(graphics, graph, false);
	}

	/** The graph's edges between its own nodes (own), or the others. */
	private void drawEdges(TSEGraphics graphics, TSGraph graph, boolean own)
	{
		for (Object e : graph.edges())
		{
			TSEdge edge = (TSEdge) e;
			if ((edge.getSourceNode().getOwnerGraph() == graph && edge.getTargetNode().getOwnerGraph() == graph) == own)
			{
				drawObject(graphics, (TSEObject) e);
			}
		}
	}

	private void drawObject(TSEGraphics graphics, TSEObject object)
	{
		TSEObjectUI ui = object.getUI();
		if (ui == null)
		{
			return;
		}
		if (object.isSelected())
		{
			ui.drawSelected(graphics);
		}
		else
		{
			ui.draw(graphics);
		}
	}
}
