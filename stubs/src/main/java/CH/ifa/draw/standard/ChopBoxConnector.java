/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.ConnectionFigure;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.Connector;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Attaches a connection where the line to the other end leaves the owner's display box.
 */
public class ChopBoxConnector implements Connector
{
	private static final long serialVersionUID = 1L;

	private final Figure fOwner;

	public ChopBoxConnector(Figure owner)
	{
		fOwner = owner;
	}

	public Point findStart(ConnectionFigure connection)
	{
		Figure other = connection.endFigure();
		Point towards = other != null ? other.center() : connection.pointAt(Math.min(1, connection.pointCount() - 1));
		return chop(fOwner, towards);
	}

	public Point findEnd(ConnectionFigure connection)
	{
		Figure other = connection.startFigure();
		Point towards = other != null ? other.center() : connection.pointAt(Math.max(0, connection.pointCount() - 2));
		return chop(fOwner, towards);
	}

	/**
	 * @return the point where the line from the figure's centre to the given point leaves its box
	 */
	protected Point chop(Figure target, Point towards)
	{
		Rectangle r = target.displayBox();
		Point c = new Point(r.x + r.width / 2, r.y + r.height / 2);
		double dx = towards.x - c.x;
		double dy = towards.y - c.y;
		if (dx == 0 && dy == 0 || r.width == 0 || r.height == 0)
		{
			return c;
		}
		double scale = Math.min(dx == 0 ? Double.MAX_VALUE : (r.width / 2.0) / Math.abs(dx), dy == 0 ? Double.MAX_VALUE : (r.height / 2.0) / Math.abs(dy));
		return new Point((int) Math.round(c.x + dx * scale), (int) Math.round(c.y + dy * scale));
	}

	public Figure owner()
	{
		return fOwner;
	}

	public Rectangle displayBox()
	{
		return fOwner.displayBox();
	}

	public boolean containsPoint(int x, int y)
	{
		return fOwner.containsPoint(x, y);
	}

	public void draw(Graphics g)
	{
	}
}
