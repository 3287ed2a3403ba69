/*
 * Stand-in for Tom Sawyer Visualization's TSEGraphManager (com.tomsawyer, not served by any registry): the graph manager of drawn graphs: the factory of their objects and the owner of the event manager.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing;

import java.util.ArrayList;
import java.util.List;

import com.tomsawyer.drawing.TSDGraphManager;
import com.tomsawyer.graph.TSEdge;
import com.tomsawyer.graph.TSGraph;
import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.builder.TSConnectorBuilder;
import com.tomsawyer.graphicaldrawing.builder.TSEdgeBuilder;
import com.tomsawyer.graphicaldrawing.builder.TSNodeBuilder;
import com.tomsawyer.graphicaldrawing.complexity.TSENestingManager;
import com.tomsawyer.graphicaldrawing.event.TSEEventManager;
import com.tomsawyer.graphicaldrawing.ui.simple.TSEBackgroundGraphUI;
import com.tomsawyer.graphicaldrawing.ui.simple.TSENodeUI;
import com.tomsawyer.graphicaldrawing.ui.simple.TSEPolylineEdgeUI;
import com.tomsawyer.graphicaldrawing.event.TSESelectionChangeEvent;
import com.tomsawyer.graphicaldrawing.event.TSESelectionChangeEventData;

public class TSEGraphManager extends TSDGraphManager
{
	private final TSEEventManager eventManager = new TSEEventManager();
	private final TSENestingManager nestingManager = new TSENestingManager();
	private TSNodeBuilder nodeBuilder = new TSNodeBuilder(new TSENodeUI());
	private TSEdgeBuilder edgeBuilder = new TSEdgeBuilder(new TSEPolylineEdgeUI());
	private TSConnectorBuilder connectorBuilder = new TSConnectorBuilder();

	protected TSGraph newGraph()
	{
		TSEGraph graph = new TSEGraph();
		graph.setUI(new TSEBackgroundGraphUI());
		return graph;
	}

	/** A node made by the node builder. */
	protected TSNode newNode()
	{
		TSENode node = new TSENode();
		if (nodeBuilder != null)
		{
			nodeBuilder.apply(node);
		}
		return node;
	}

	/** An edge made by the edge builder. */
	protected TSEdge newEdge()
	{
		TSEEdge edge = new TSEEdge();
		if (edgeBuilder != null)
		{
			edgeBuilder.apply(edge);
		}
		return edge;
	}

	/** A connector made by the connector builder, added to the node. */
	public TSEConnector addConnector(TSENode node)
	{
		TSEConnector connector = new TSEConnector();
		if (connectorBuilder != null)
		{
			connectorBuilder.apply(connector);
		}
		node.addConnector(connector);
		return connector;
	}

	public TSNodeBuilder getNodeBuilder()
	{
		return nodeBuilder;
	}

	public void setNodeBuilder(TSNodeBuilder builder)
	{
		this.nodeBuilder = builder;
	}

	public TSEdgeBuilder getEdgeBuilder()
	{
		return edgeBuilder;
	}

	public void setEdgeBuilder(TSEdgeBuilder builder)
	{
		this.edgeBuilder = builder;
	}

	public TSConnectorBuilder getConnectorBuilder()
	{
		return connectorBuilder;
	}

	public void setConnectorBuilder(TSConnectorBuilder builder)
	{
		this.connectorBuilder = builder;
	}

	public TSEGraph getMainDisplayGraph()
	{
		return (TSEGraph) super.getMainDisplayGraph();
	}

	public TSENestingManager getNestingManager()
	{
		return nestingManager;
	}

	/** The nodes of every graph. */
	public List buildNodes(int mask)
	{
		List<Object> result = new ArrayList<Object>();
		for (Object g : graphs())
		{
			result.addAll(((TSGraph) g).nodes());
		}
		return result;
	}

	public List buildConnectors(int mask)
	{
		List<Object> result = new ArrayList<Object>();
		for (Object g : graphs())
		{
			result.addAll(((TSGraph) g).buildConnectors(mask));
		}
		return result;
	}

	/** Every node, edge and connector. */
	public List buildAllObjects()
	{
		List<Object> result = new ArrayList<Object>(allObjects());
		result.addAll(buildConnectors(0));
		return result;
	}

	public List selectedConnectors()
	{
		List<Object> result = new ArrayList<Object>();
		for (Object c : buildConnectors(0))
		{
			if (((TSEObject) c).isSelected())
			{
				result.add(c);
			}
		}
		return result;
	}

	public List selectedEdges(boolean withIntergraphEdges)
	{
		return selectedEdges();
	}

	public TSEEventManager getEventManager()
	{
		return eventManager;
	}

	/** Every node and edge of every graph, and the edges between graphs. */
	public List<TSEObject> allObjects()
	{
		List<TSEObject> result = new ArrayList<TSEObject>();
		for (Object g : graphs())
		{
			for (Object n : ((TSGraph) g).nodes())
			{
				result.add((TSEObject) n);
			}
			for (Object e : ((TSGraph) g).edges())
			{
				result.add((TSEObject) e);
			}
		}
		for (Object e : intergraphEdges())
		{
			result.add((TSEObject) e);
		}
		return result;
	}

	/** Selects or unselects every object, telling the selection listeners of each change. */
	public void selectAll(boolean selected)
	{
		for (TSEObject object : allObjects())
		{
			setSelected(object, selected);
		}
	}

	public void setSelected(TSEObject object, boolean selected)
	{
		object.setSelected(selected);
	}

	/** Tells the selection listeners that the object's selection changed (TSGraphObject.setSelected). */
	public void fireSelectionChanged(TSEObject object, boolean was)
	{
		long type = object instanceof TSEEdge ? TSESelectionChangeEvent.EDGE_SELECTION_CHANGED
			: object instanceof TSEConnector ? TSESelectionChangeEvent.CONNECTOR_SELECTION_CHANGED
				: TSESelectionChangeEvent.NODE_SELECTION_CHANGED;
		eventManager.fireEvent(new TSESelectionChangeEvent(type, new TSESelectionChangeEventData(object, was)));
	}

	public List selectedNodes()
	{
		List<Object> result = new ArrayList<Object>();
		for (Object g : graphs())
		{
			result.addAll(((TSEGraph) g).selectedNodes());
		}
		return result;
	}

	public List selectedEdges()
	{
		List<Object> result = new ArrayList<Object>();
		for (Object g : graphs())
		{
			result.addAll(((TSEGraph) g).selectedEdges());
		}
		for (Object e : intergraphEdges())
		{
			if (((TSEObject) e).isSelected())
			{
				result.add(e);
			}
		}
		return result;
	}
}
