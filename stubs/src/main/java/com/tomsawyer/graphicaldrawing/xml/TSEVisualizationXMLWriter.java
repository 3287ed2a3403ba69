/*
 * Stand-in for Tom Sawyer Visualization's TSEVisualizationXMLWriter (com.tomsawyer, not served by any registry): the writer of a drawing as XML: graphs, nodes (place, size, tag, attributes) and edges.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.Map;

import com.tomsawyer.drawing.TSDNode;
import com.tomsawyer.graph.TSEdge;
import com.tomsawyer.graph.TSGraph;
import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.service.TSServiceInputData;

/**
 * Writes the graph manager's graphs, nodes and edges to the file in a simple element format of its
 * own rather than the library's XML; unlike the library, this stub ignores the constructor's two
 * flags and the service input and preference data.
 */
public class TSEVisualizationXMLWriter
{
	private final File file;
	private TSEGraphManager graphManager;

	public TSEVisualizationXMLWriter(File file, boolean writeDrawing, boolean writePreferences)
	{
		this.file = file;
	}

	public void setGraphManager(TSEGraphManager graphManager)
	{
		this.graphManager = graphManager;
	}

	public void setServiceInputData(TSServiceInputData inputData)
	{
	}

	public void setPreferenceData(Map<String, Object> data)
	{
	}

	public void write() throws FileNotFoundException
	{
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)))
		{
			out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			out.println("<drawing>");
			Map<Object, Integer> ids = new IdentityHashMap<Object, Integer>();
			if (graphManager != null)
			{
				for (Object g : graphManager.graphs())
				{
					writeGraph(out, (TSGraph) g, ids);
				}
				for (Object e : graphManager.intergraphEdges())
				{
					writeEdge(out, (TSEdge) e, ids);
				}
			}
			out.println("</drawing>");
		}
	}

	private static int id(Map<Object, Integer> ids, Object o)
	{
		Integer id = ids.get(o);
		if (id == null)
		{
			id = ids.size() + 1;
			ids.put(o, id);
		}
		return id;
	}

	private void writeGraph(PrintWriter out, TSGraph graph, Map<Object, Integer> ids)
	{
		out.println("  <graph id=\"" + id(ids, graph) + "\"" + (graph.getParent() != null ? " parent=\"" + id(ids, graph.getParent()) + "\"" : "") + ">");
		for (Object n : graph.nodes())
		{
			TSNode node = (TSNode) n;
			out.print("    <node id=\"" + id(ids, node) + "\" tag=\"" + escape(node.getTagString()) + "\"");
			if (node instanceof TSDNode)
			{
				TSDNode d = (TSDNode) node;
				out.print(" x=\"" + d.getCenterX() + "\" y=\"" + d.getCenterY() + "\" width=\"" + d.getWidth() + "\" height=\"" + d.getHeight() + "\"");
			}
			out.println(">");
			for (Map.Entry<String, Object> a : node.getAttributes().entrySet())
			{
				out.println("      <attribute name=\"" + escape(a.getKey()) + "\" value=\"" + escape(String.valueOf(a.getValue())) + "\"/>");
			}
			out.println("    </node>");
		}
		for (Object e : graph.edges())
		{
			writeEdge(out, (TSEdge) e, ids);
		}
		out.println("  </graph>");
	}

	private void writeEdge(PrintWriter out, TSEdge edge, Map<Object, Integer> ids)
	{
		out.println("    <edge source=\"" + id(ids, edge.getSourceNode()) + "\" target=\"" + id(ids, edge.getTargetNode()) + "\" tag=\""
			+ escape(edge.getTagString()) + "\"/>");
	}

	private static String escape(String s)
	{
		return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
