/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.contrib;

import CH.ifa.draw.figures.AttributeFigure;
import CH.ifa.draw.standard.BoxHandleKit;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A closed polygon through a list of points.
 */
public class PolygonFigure extends AttributeFigure
{
	private static final long serialVersionUID = 1L;

	private Polygon fPoly = new Polygon();

	public PolygonFigure()
	{
	}

	public PolygonFigure(int x, int y)
	{
		fPoly.addPoint(x, y);
	}

	public Rectangle displayBox()
	{
		return fPoly.getBounds();
	}

	public boolean isEmpty()
	{
		return fPoly.npoints < 3 || size().width < 3 && size().height < 3;
	}

	/**
	 * JHotDraw gives a polygon one handle per point plus a scale handle; this stub gives only the
	 * box handles, so single points cannot be dragged.
	 */
	public Vector handles()
	{
		Vector handles = new Vector();
		BoxHandleKit.addHandles(this, handles);
		return handles;
	}

	public void basicDisplayBox(Point origin, Point corner)
	{
		Rectangle r = displayBox();
		if (r.width == 0 || r.height == 0)
		{
			return;
		}
		double sx = (corner.x - origin.x) / (double) r.width;
		double sy = (corner.y - origin.y) / (double) r.height;
		Polygon scaled = new Polygon();
		for (int i = 0; i < fPoly.npoints; i++)
		{
			scaled.addPoint(origin.x + (int) Math.round((fPoly.xpoints[i] - r.x) * sx), origin.y + (int) Math.round((fPoly.ypoints[i] - r.y) * sy));
		}
		fPoly = scaled;
	}

	public Polygon getPolygon()
	{
		return new Polygon(fPoly.xpoints, fPoly.ypoints, fPoly.npoints);
	}

	public void addPoint(int x, int y)
	{
		willChange();
		fPoly.addPoint(x, y);
		changed();
	}

	public void setPointAt(Point p, int i)
	{
		willChange();
		fPoly.xpoints[i] = p.x;
		fPoly.ypoints[i] = p.y;
		fPoly.invalidate();
		changed();
	}

	public int pointCount()
	{
		return fPoly.npoints;
	}

	public Enumeration points()
	{
		Vector points = new Vector();
		for (int i = 0; i < fPoly.npoints; i++)
		{
			points.addElement(new Point(fPoly.xpoints[i], fPoly.ypoints[i]));
		}
		return points.elements();
	}

	protected void basicMoveBy(int dx, int dy)
	{
		fPoly.translate(dx, dy);
	}

	public boolean containsPoint(int x, int y)
	{
		return fPoly.contains(x, y);
	}

	public void drawBackground(Graphics g)
	{
		g.fillPolygon(fPoly);
	}

	public void drawFrame(Graphics g)
	{
		g.drawPolygon(fPoly);
	}

	public Object clone()
	{
		PolygonFigure copy = (PolygonFigure) super.clone();
		copy.fPoly = getPolygon();
		return copy;
	}
}
