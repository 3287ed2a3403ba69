/*
 * Stand-in for Tom Sawyer Visualization's TSDNode (com.tomsawyer, not served by any registry): a node with a place and a size (world coordinates: y grows upwards).
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.drawing;

import java.util.ArrayList;
import java.util.List;

import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.drawing.geometry.TSConstRect;
import com.tomsawyer.graph.TSNode;

public class TSDNode extends TSNode
{
	public static final int RESIZABILITY_NO_FIT = 0;
	public static final int RESIZABILITY_TIGHT_FIT = 1;
	public static final int RESIZABILITY_LOCKED = 2;
	public static final int RESIZABILITY_PRESERVE_ASPECT = 4;

	private double centerX;
	private double centerY;
	private double width = 30;
	private double height = 30;
	private double originalWidth = 30;
	private double originalHeight = 30;
	private int resizability;
	private TSPolygonShape shape = new TSRectShape();
	private final List<TSConnector> connectors = new ArrayList<TSConnector>();
	private final List<TSNodeLabel> labels = new ArrayList<TSNodeLabel>();

	public double getCenterX()
	{
		return centerX;
	}

	public double getCenterY()
	{
		return centerY;
	}

	public TSConstPoint getCenter()
	{
		return new TSConstPoint(centerX, centerY);
	}

	public void setCenter(double x, double y)
	{
		this.centerX = x;
		this.centerY = y;
	}

	public void setCenter(TSConstPoint p)
	{
		setCenter(p.getX(), p.getY());
	}

	/**
	 * The local getters and setters below equal the world ones in this stub, so a node in a child
	 * graph has no separate coordinate space; in the library, local coordinates are relative to
	 * the owner graph and differ from world ones inside expanded nested graphs.
	 */
	public double getLocalCenterX()
	{
		return centerX;
	}

	public double getLocalCenterY()
	{
		return centerY;
	}

	public void setLocalCenter(double x, double y)
	{
		setCenter(x, y);
	}

	public double getWidth()
	{
		return width;
	}

	public double getHeight()
	{
		return height;
	}

	public void setSize(double width, double height)
	{
		this.width = width;
		this.height = height;
	}

	public void setOriginalSize(double width, double height)
	{
		this.originalWidth = width;
		this.originalHeight = height;
		setSize(width, height);
	}

	public void setLocalSize(double width, double height)
	{
		setSize(width, height);
	}

	public double getLeft()
	{
		return centerX - width / 2;
	}

	public double getRight()
	{
		return centerX + width / 2;
	}

	public double getTop()
	{
		return centerY + height / 2;
	}

	public double getBottom()
	{
		return centerY - height / 2;
	}

	public TSConstRect getBounds()
	{
		return new TSConstRect(getLeft(), getBottom(), getRight(), getTop());
	}

	public TSConstRect getLocalBounds()
	{
		return getBounds();
	}

	public int getResizability()
	{
		return resizability;
	}

	public void setResizability(int resizability)
	{
		this.resizability = resizability;
	}

	public TSPolygonShape getShape()
	{
		return shape;
	}

	public void setShape(TSPolygonShape shape)
	{
		this.shape = shape;
	}

	protected List<?> connectorList()
	{
		return connectors;
	}

	public void setWidth(double width)
	{
		this.width = width;
	}

	public void setHeight(double height)
	{
		this.height = height;
	}

	public double getLocalWidth()
	{
		return width;
	}

	public double getLocalHeight()
	{
		return height;
	}

	public double getLocalLeft()
	{
		return getLeft();
	}

	public double getLocalRight()
	{
		return getRight();
	}

	public double getLocalTop()
	{
		return getTop();
	}

	public double getLocalBottom()
	{
		return getBottom();
	}

	public double getLocalOriginalWidth()
	{
		return originalWidth;
	}

	public double getLocalOriginalHeight()
	{
		return originalHeight;
	}

	public List connectors()
	{
		return new ArrayList<TSConnector>(connectors);
	}

	public TSConnector addConnector()
	{
		TSConnector connector = new TSConnector();
		addConnector(connector);
		return connector;
	}

	public void addConnector(TSConnector connector)
	{
		connector.setOwnerNode(this);
		connectors.add(connector);
	}

	public void remove(TSConnector connector)
	{
		connectors.remove(connector);
	}

	public List labels()
	{
		return new ArrayList<TSNodeLabel>(labels);
	}

	public TSNodeLabel addLabel()
	{
		TSNodeLabel label = new TSNodeLabel();
		label.setOwnerObject(this);
		labels.add(label);
		return label;
	}

	public void remove(TSNodeLabel label)
	{
		labels.remove(label);
	}

	public boolean intersects(TSConstRect rect)
	{
		return getBounds().intersects(rect);
	}
}
