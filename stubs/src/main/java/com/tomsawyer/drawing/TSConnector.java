/*
 * Stand-in for Tom Sawyer Visualization's TSConnector (com.tomsawyer, not served by any registry): an edge attachment point on a node, placed relative to the node centre.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.drawing;

import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.graph.TSGraphObject;

public class TSConnector extends TSGraphObject
{
	private TSDNode ownerNode;
	private double proportionalX;
	private double proportionalY;
	private double constantX;
	private double constantY;
	private double width = 4;
	private double height = 4;

	public TSDNode getOwnerNode()
	{
		return ownerNode;
	}

	public void setOwnerNode(TSDNode node)
	{
		this.ownerNode = node;
	}

	public TSGraphObject getOwner()
	{
		return ownerNode;
	}

	public void setProportionalXOffset(double x)
	{
		proportionalX = x;
	}

	public void setProportionalYOffset(double y)
	{
		proportionalY = y;
	}

	public void setConstantXOffset(double x)
	{
		constantX = x;
	}

	public void setConstantYOffset(double y)
	{
		constantY = y;
	}

	public void setSize(double width, double height)
	{
		this.width = width;
		this.height = height;
	}

	public double getWidth()
	{
		return width;
	}

	public double getHeight()
	{
		return height;
	}

	public TSConstPoint getCenter()
	{
		if (ownerNode == null)
		{
			return new TSConstPoint(constantX, constantY);
		}
		return new TSConstPoint(ownerNode.getCenterX() + proportionalX * ownerNode.getWidth() + constantX,
			ownerNode.getCenterY() + proportionalY * ownerNode.getHeight() + constantY);
	}

	public double getCenterX()
	{
		return getCenter().getX();
	}

	public double getCenterY()
	{
		return getCenter().getY();
	}

	private final java.util.List<TSConnectorLabel> labels = new java.util.ArrayList<TSConnectorLabel>();

	public void setCenter(TSConstPoint center)
	{
		if (ownerNode == null)
		{
			constantX = center.getX();
			constantY = center.getY();
		}
		else
		{
			proportionalX = 0;
			proportionalY = 0;
			constantX = center.getX() - ownerNode.getCenterX();
			constantY = center.getY() - ownerNode.getCenterY();
		}
	}

	public TSConnectorLabel addLabel()
	{
		TSConnectorLabel label = new TSConnectorLabel();
		label.setOwnerObject(this);
		labels.add(label);
		return label;
	}

	/** The owner node's edges attached at this connector. */
	public java.util.List incidentEdges()
	{
		java.util.List<Object> result = new java.util.ArrayList<Object>();
		if (ownerNode != null)
		{
			for (Object e : ownerNode.buildInOutEdges(0))
			{
				TSDEdge edge = (TSDEdge) e;
				if (edge.getSourceConnector() == this || edge.getTargetConnector() == this)
				{
					result.add(edge);
				}
			}
		}
		return result;
	}

	/**
	 * The mask is ignored in this stub, which returns every edge attached at this connector; in
	 * the library the mask selects which incident edges are built.
	 */
	public java.util.List buildIncidentEdges(int mask)
	{
		return incidentEdges();
	}

	public com.tomsawyer.drawing.geometry.TSConstRect getBounds()
	{
		TSConstPoint c = getCenter();
		return new com.tomsawyer.drawing.geometry.TSConstRect(c.getX() - width / 2, c.getY() - height / 2, c.getX() + width / 2,
			c.getY() + height / 2);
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
