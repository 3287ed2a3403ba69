/*
 * Stand-in for Tom Sawyer Visualization's TSLayoutProxy (com.tomsawyer, not served by any registry): the layout service, run in process. It lays out each graph in the style its input tailor chose: hierarchical (and orthogonal) as layers along the edges, circular (and symmetric) on a circle; child graphs of expanded nodes first, the node then grown around them.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.service.layout.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.tomsawyer.drawing.TSDEdge;
import com.tomsawyer.drawing.TSDGraph;
import com.tomsawyer.drawing.TSDGraphManager;
import com.tomsawyer.drawing.TSDNode;
import com.tomsawyer.graph.TSEdge;
import com.tomsawyer.graph.TSGraph;
import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.service.TSServiceException;
import com.tomsawyer.service.TSServiceInputData;
import com.tomsawyer.service.TSServiceOutputData;
import com.tomsawyer.service.client.TSServiceProxy;
import com.tomsawyer.service.layout.TSLayoutInputTailor;

public class TSLayoutProxy extends TSServiceProxy
{
	/** The level direction values (setLevelDirection): layers from top to bottom, or from left to right. */
	public static final int TOP_TO_BOTTOM = 0;
	public static final int LEFT_TO_RIGHT = 2;

	private static final double DEFAULT_NODE_SPACING = 40;
	private static final double DEFAULT_LEVEL_SPACING = 60;
	private static final double NESTED_MARGIN = 15;

	/** Node centre relative to its graph and size, while laying out. */
	private final Map<TSNode, double[]> placed = new IdentityHashMap<TSNode, double[]>();

	public void run(TSServiceInputData input, TSServiceOutputData output) throws TSServiceException
	{
		Object manager = input.getOption(null, TSLayoutInputTailor.GRAPH_MANAGER);
		if (!(manager instanceof TSDGraphManager))
		{
			throw new TSServiceException("no graph manager to lay out");
		}
		TSDGraphManager graphManager = (TSDGraphManager) manager;
		TSGraph main = graphManager.getMainDisplayGraph();
		if (main == null)
		{
			return;
		}
		placed.clear();
		layoutGraph(input, main, new HashSet<TSGraph>());
		place(output, main, 0, 0);
		for (Object e : graphManager.intergraphEdges())
		{
			output.setResult(e, new ArrayList<Object>());
		}
	}

	/** Lays out the child graphs of the graph's nodes, then the graph itself, relative to its own origin. */
	private void layoutGraph(TSServiceInputData input, TSGraph graph, Set<TSGraph> done)
	{
		if (!done.add(graph))
		{
			return;
		}
		for (Object n : graph.nodes())
		{
			TSDNode node = (TSDNode) n;
			double w = node.getWidth();
			double h = node.getHeight();
			if (node.getChildGraph() != null)
			{
				layoutGraph(input, node.getChildGraph(), done);
				if (isExpanded(node) && !node.getChildGraph().nodes().isEmpty())
				{
					double[] b = boundsOf(node.getChildGraph());
					w = Math.max(b[2] - b[0] + 2 * NESTED_MARGIN, node.getUI() instanceof com.tomsawyer.graphicaldrawing.ui.simple.TSENodeUI
						? ((com.tomsawyer.graphicaldrawing.ui.simple.TSENodeUI) node.getUI()).getTightWidth() : 0);
					h = b[3] - b[1] + 3 * NESTED_MARGIN;
				}
			}
			placed.put(node, new double[] { 0, 0, w, h });
		}
		Object style = input.getOption(graph, TSLayoutInputTailor.LAYOUT_STYLE);
		if (TSLayoutInputTailor.CIRCULAR.equals(style) || TSLayoutInputTailor.SYMMETRIC.equals(style))
		{
			circular(input, graph, String.valueOf(style));
		}
		else
		{
			layered(input, graph, style != null ? String.valueOf(style) : TSLayoutInputTailor.HIERARCHICAL);
		}
	}

	private static boolean isExpanded(TSDNode node)
	{
		return node instanceof TSENode ? ((TSENode) node).isExpanded() : true;
	}

	private double option(TSServiceInputData input, TSGraph graph, String style, String name, double fallback)
	{
		Object v = input.getOption(graph, style + ":" + name);
		return v instanceof Number ? ((Number) v).doubleValue() : fallback;
	}

	/** Layers: each node one level below the deepest node with an edge into it (edges closing a cycle ignored). */
	private void layered(TSServiceInputData input, TSGraph graph, String style)
	{
		List<?> nodes = graph.nodes();
		Map<TSNode, Integer> level = new HashMap<TSNode, Integer>();
		Set<TSNode> inGraph = new HashSet<TSNode>();
		for (Object n : nodes)
		{
			inGraph.add((TSNode) n);
		}
		for (Object n : nodes)
		{
			levelOf((TSNode) n, inGraph, level, new HashSet<TSNode>());
		}
		List<List<TSNode>> layers = new ArrayList<List<TSNode>>();
		for (Object n : nodes)
		{
			int l = level.get(n);
			while (layers.size() <= l)
			{
				layers.add(new ArrayList<TSNode>());
			}
			layers.get(l).add((TSNode) n);
		}
		double nodeSpacing = option(input, graph, style, "nodeSpacing", DEFAULT_NODE_SPACING);
		double levelSpacing = option(input, graph, style, "levelSpacing", DEFAULT_LEVEL_SPACING);
		Object dir = input.getOption(graph, style + ":levelDirection");
		boolean leftToRight = dir instanceof Number && ((Number) dir).intValue() == LEFT_TO_RIGHT;
		final Map<TSNode, Double> order = new HashMap<TSNode, Double>();
		double depth = 0;
		for (List<TSNode> layer : layers)
		{
			// order by the mean position of the nodes above (barycentre), keeping the first layer's order
			for (TSNode node : layer)
			{
				double sum = 0;
				int count = 0;
				for (Object e : node.inEdges())
				{
					Double p = order.get(((TSEdge) e).getSourceNode());
					if (p != null)
					{
						sum += p;
						count++;
					}
				}
				order.put(node, count > 0 ? sum / count : layer.indexOf(node) * 1000.0);
			}
			layer.sort((a, b) -> Double.compare(order.get(a), order.get(b)));
			double breadth = 0;
			double thickness = 0;
			for (TSNode node : layer)
			{
				double[] p = placed.get(node);
				breadth += (leftToRight ? p[3] : p[2]) + nodeSpacing;
				thickness = Math.max(thickness, leftToRight ? p[2] : p[3]);
			}
			double at = -breadth / 2;
			for (TSNode node : layer)
			{
				double[] p = placed.get(node);
				double size = leftToRight ? p[3] : p[2];
				double along = at + size / 2;
				at += size + nodeSpacing;
				if (leftToRight)
				{
					p[0] = depth + thickness / 2;
					p[1] = -along;
				}
				else
				{
					p[0] = along;
					p[1] = -(depth + thickness / 2);
				}
				order.put(node, along);
			}
			depth += thickness + levelSpacing;
		}
	}

	private int levelOf(TSNode node, Set<TSNode> inGraph, Map<TSNode, Integer> level, Set<TSNode> path)
	{
		Integer known = level.get(node);
		if (known != null)
		{
			return known;
		}
		path.add(node);
		int l = 0;
		for (Object e : node.inEdges())
		{
			TSNode source = ((TSEdge) e).getSourceNode();
			if (source != null && source != node && inGraph.contains(source) && !path.contains(source))
			{
				l = Math.max(l, levelOf(source, inGraph, level, path) + 1);
			}
		}
		path.remove(node);
		level.put(node, l);
		return l;
	}

	/** All nodes evenly on a circle big enough for them. */
	private void circular(TSServiceInputData input, TSGraph graph, String style)
	{
		List<?> nodes = graph.nodes();
		if (nodes.size() == 1)
		{
			return;
		}
		double nodeSpacing = option(input, graph, style, "nodeSpacing", DEFAULT_NODE_SPACING);
		double perimeter = 0;
		for (Object n : nodes)
		{
			double[] p = placed.get(n);
			perimeter += Math.max(p[2], p[3]) + nodeSpacing;
		}
		double radius = perimeter / (2 * Math.PI);
		for (int i = 0; i < nodes.size(); i++)
		{
			double angle = Math.PI / 2 - 2 * Math.PI * i / nodes.size();
			double[] p = placed.get(nodes.get(i));
			p[0] = radius * Math.cos(angle);
			p[1] = radius * Math.sin(angle);
		}
	}

	/** The bounds (left, bottom, right, top) of a laid out graph, relative to its origin. */
	private double[] boundsOf(TSGraph graph)
	{
		double[] b = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (Object n : graph.nodes())
		{
			double[] p = placed.get(n);
			b[0] = Math.min(b[0], p[0] - p[2] / 2);
			b[1] = Math.min(b[1], p[1] - p[3] / 2);
			b[2] = Math.max(b[2], p[0] + p[2] / 2);
			b[3] = Math.max(b[3], p[1] + p[3] / 2);
		}
		return b;
	}

	/** Puts the graph's nodes (and their child graphs, inside them) at world positions into the output. */
	private void place(TSServiceOutputData output, TSGraph graph, double dx, double dy)
	{
		for (Object n : graph.nodes())
		{
			TSDNode node = (TSDNode) n;
			double[] p = placed.get(node);
			double cx = p[0] + dx;
			double cy = p[1] + dy;
			output.setResult(node, new double[] { cx, cy, p[2], p[3] });
			TSGraph child = node.getChildGraph();
			if (child != null && !child.nodes().isEmpty())
			{
				double[] b = boundsOf(child);
				// the child graph's centre goes to the node's centre, a margin lower for the node's title
				place(output, child, cx - (b[0] + b[2]) / 2, cy - NESTED_MARGIN / 2 - (b[1] + b[3]) / 2);
			}
		}
		for (Object e : graph.edges())
		{
			output.setResult(e, new ArrayList<Object>());
		}
		if (graph instanceof TSDGraph)
		{
			output.setResult(graph, Boolean.TRUE);
		}
	}

}
