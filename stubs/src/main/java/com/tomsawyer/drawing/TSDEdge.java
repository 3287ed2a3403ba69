/*
 * Stand-in for Tom Sawyer Visualization's TSDEdge (com.tomsawyer, not served by any registry): an edge with a drawn path from its source to its target.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.drawing;

import java.util.ArrayList;
import java.util.List;

import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.drawing.geometry.TSConstRect;
import com.tomsawyer.drawing.geometry.TSRect;
import com.tomsawyer.graph.TSEdge;

public class TSDEdge extends TSEdge
{
	private final List<TSConstPoint> bends = new ArrayList<TSConstPoint>();
	private TSConnector sourceConnector;
	private TSConnector targetConnector;
	private final List<TSEdgeLabel> labels = new ArrayList<TSEdgeLabel>();

	public TSConnector getSourceConnector()
	{
		return sourceConnector;
	}

	public TSConnector getTargetConnector()
	{
		return targetConnector;
	}

	public void setSourceConnector(TSConnector connector)
	{
		this.sourceConnector = connector;
	}

	public void setTargetConnector(TSConnector connector)
	{
		this.targetConnector = connector;
	}

	/** The bend points between the end points. */
	public List<TSConstPoint> bendPoints()
	{
		return bends;
	}

	public void setBendPoints(List<TSConstPoint> points)
	{
		bends.clear();
		bends.addAll(points);
	}

	public void discardAllPathNodes()
	{
		bends.clear();
	}

	private TSConstPoint endCenter(TSConnector connector, Object node)
	{
		if (connector != null)
		{
			return connector.getCenter();
		}
		if (node instanceof TSDNode)
		{
			return ((TSDNode) node).getCenter();
		}
		return new TSConstPoint(0, 0);
	}

	public TSConstPoint getSourcePoint()
	{
		return endCenter(sourceConnector, getSourceNode());
	}

	public TSConstPoint getTargetPoint()
	{
		return endCenter(targetConnector, getTargetNode());
	}

	/** The point where the path leaves the source node's bounds (towards the next point). */
	public TSConstPoint getSourceClipping()
	{
		TSConstPoint next = bends.isEmpty() ? getTargetPoint() : bends.get(0);
		return clip(getSourceNode(), getSourcePoint(), next);
	}

	/** The point where the path enters the target node's bounds. */
	public TSConstPoint getTargetClipping()
	{
		TSConstPoint previous = bends.isEmpty() ? getSourcePoint() : bends.get(bends.size() - 1);
		return clip(getTargetNode(), getTargetPoint(), previous);
	}

	private static TSConstPoint clip(Object node, TSConstPoint inside, TSConstPoint outside)
	{
		if (!(node instanceof TSDNode))
		{
			return inside;
		}
		TSConstRect r = ((TSDNode) node).getBounds();
		double dx = outside.getX() - inside.getX();
		double dy = outside.getY() - inside.getY();
		double t = 1;
		if (dx != 0)
		{
			t = Math.min(t, Math.abs(r.getWidth() / 2 / dx));
		}
		if (dy != 0)
		{
			t = Math.min(t, Math.abs(r.getHeight() / 2 / dy));
		}
		return new TSConstPoint(inside.getX() + dx * t, inside.getY() + dy * t);
	}

	/** The whole path: source clipping, bends, target clipping. */
	public List<TSConstPoint> getPoints()
	{
		List<TSConstPoint> points = new ArrayList<TSConstPoint>();
		points.add(getSourceClipping());
		points.addAll(bends);
		points.add(getTargetClipping());
		return points;
	}

	public TSConstRect getBounds()
	{
		TSRect r = null;
		for (TSConstPoint p : getPoints())
		{
			TSConstRect pr = new TSConstRect(p.getX(), p.getY(), p.getX(), p.getY());
			if (r == null)
			{
				r = new TSRect(pr);
			}
			else
			{
				r.merge(pr);
			}
		}
		return r;
	}

	public List labels()
	{
		return new ArrayList<TSEdgeLabel>(labels);
	}

	public TSEdgeLabel addLabel()
	{
		TSEdgeLabel label = new TSEdgeLabel();
		label.setOwnerObject(this);
		labels.add(label);
		return label;
	}

	public void remove(TSEdgeLabel label)
	{
		labels.remove(label);
	}

	/** Adds a bend point after the given segment (null: at the source end). */
	public TSPNode addPathNode(TSPEdge segment, TSConstPoint point)
	{
		bends.add(point);
		TSPNode node = new TSPNode();
		node.setCenter(point);
		return node;
	}

	public TSPNode addLocalPathNode(TSPEdge segment, TSConstPoint point)
	{
		return addPathNode(segment, point);
	}

	public double getLeft()
	{
		return getBounds().getLeft();
	}

	public double getTop()
	{
		return getBounds().getTop();
	}
}
