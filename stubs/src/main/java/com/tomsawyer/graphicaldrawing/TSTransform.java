/*
 * Stand-in for Tom Sawyer Visualization's TSTransform (com.tomsawyer, not served by any registry): the world-to-device transform of a view: world y grows upwards, device y downwards.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing;

import java.awt.Point;

import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.drawing.geometry.TSConstRect;

public class TSTransform implements Cloneable
{
	private double worldLeft;
	private double worldTop;
	private double scale = 1;
	private java.awt.Rectangle deviceBounds = new java.awt.Rectangle(0, 0, 1, 1);
	private double zoomLevel = Double.NaN;

	public TSTransform()
	{
	}

	public TSTransform(double worldLeft, double worldTop, double scale)
	{
		this.worldLeft = worldLeft;
		this.worldTop = worldTop;
		this.scale = scale;
	}

	public double getScaleX()
	{
		return scale;
	}

	public double getScaleY()
	{
		return scale;
	}

	public void setScale(double scale)
	{
		this.scale = scale;
	}

	public void setWorldOrigin(double left, double top)
	{
		this.worldLeft = left;
		this.worldTop = top;
	}

	public double getWorldLeft()
	{
		return worldLeft;
	}

	public double getWorldTop()
	{
		return worldTop;
	}

	public int xToDevice(double x)
	{
		return (int) Math.round((x - worldLeft) * scale);
	}

	public int yToDevice(double y)
	{
		return (int) Math.round((worldTop - y) * scale);
	}

	public int widthToDevice(double w)
	{
		return (int) Math.round(w * scale);
	}

	public int heightToDevice(double h)
	{
		return (int) Math.round(h * scale);
	}

	public double xToWorld(int x)
	{
		return worldLeft + x / scale;
	}

	public double yToWorld(int y)
	{
		return worldTop - y / scale;
	}

	public double widthToWorld(int w)
	{
		return w / scale;
	}

	public double heightToWorld(int h)
	{
		return h / scale;
	}

	public TSConstPoint pointToWorld(Point p)
	{
		return new TSConstPoint(xToWorld(p.x), yToWorld(p.y));
	}

	public Point pointToDevice(TSConstPoint p)
	{
		return new Point(xToDevice(p.getX()), yToDevice(p.getY()));
	}

	public java.awt.Rectangle boundsToDevice(TSConstRect r)
	{
		return new java.awt.Rectangle(xToDevice(r.getLeft()), yToDevice(r.getTop()), widthToDevice(r.getWidth()),
			heightToDevice(r.getHeight()));
	}

	/** The AWT transform from world to device coordinates. */
	public java.awt.geom.AffineTransform toAffineTransform()
	{
		java.awt.geom.AffineTransform t = new java.awt.geom.AffineTransform();
		t.scale(scale, -scale);
		t.translate(-worldLeft, -worldTop);
		return t;
	}

	public void setDeviceBounds(int x, int y, int width, int height)
	{
		deviceBounds = new java.awt.Rectangle(x, y, Math.max(width, 1), Math.max(height, 1));
	}

	public java.awt.Rectangle getDeviceBounds()
	{
		return new java.awt.Rectangle(deviceBounds);
	}

	/** Scales so that the world width fills the device width. */
	public void setWorldSize(double width, double height)
	{
		if (width > 0)
		{
			scale = deviceBounds.width / width;
		}
	}

	public void setWorldTopLeft(double left, double top)
	{
		setWorldOrigin(left, top);
	}

	/** The world rectangle the device bounds show. */
	public TSConstRect getWorldBounds()
	{
		return boundsToWorld(deviceBounds);
	}

	public TSConstRect boundsToWorld(java.awt.Rectangle r)
	{
		return new TSConstRect(xToWorld(r.x), yToWorld(r.y + r.height), xToWorld(r.x + r.width), yToWorld(r.y));
	}

	/** The zoom level the drawing reports (for zoom dependent elements); the scale unless set. */
	public double getZoomLevel()
	{
		return Double.isNaN(zoomLevel) ? scale : zoomLevel;
	}

	public void setZoomLevel(double zoomLevel)
	{
		this.zoomLevel = zoomLevel;
	}

	public Object clone()
	{
		try
		{
			TSTransform copy = (TSTransform) super.clone();
			copy.deviceBounds = new java.awt.Rectangle(deviceBounds);
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
