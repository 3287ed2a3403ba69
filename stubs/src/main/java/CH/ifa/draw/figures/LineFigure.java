/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.figures;

import java.awt.Point;

/**
 * A straight line between two points.
 */
public class LineFigure extends PolyLineFigure
{
	private static final long serialVersionUID = 1L;

	public LineFigure()
	{
		addPoint(0, 0);
		addPoint(0, 0);
	}

	public Point startPoint()
	{
		return pointAt(0);
	}

	public Point endPoint()
	{
		return pointAt(pointCount() - 1);
	}

	public void startPoint(int x, int y)
	{
		setPointAt(new Point(x, y), 0);
	}

	public void endPoint(int x, int y)
	{
		setPointAt(new Point(x, y), pointCount() - 1);
	}

	public void setPoints(Point start, Point end)
	{
		setPointAt(start, 0);
		setPointAt(end, pointCount() - 1);
	}

	public void basicDisplayBox(Point origin, Point corner)
	{
		fPoints.setElementAt(new Point(origin), 0);
		fPoints.setElementAt(new Point(corner), fPoints.size() - 1);
	}
}
