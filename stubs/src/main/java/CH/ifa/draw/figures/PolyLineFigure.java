/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.figures;

import CH.ifa.draw.framework.DrawingView;
import CH.ifa.draw.standard.AbstractFigure;
import CH.ifa.draw.standard.AbstractHandle;
import CH.ifa.draw.util.UndoableAdapter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * A line through a list of points, with optional arrow tips (attribute ArrowMode: 0 none, 1 at the
 * start, 2 at the end, 3 both).
 */
public class PolyLineFigure extends AbstractFigure
{
	private static final long serialVersionUID = 1L;

	public static final int ARROW_TIP_NONE = 0;

	public static final int ARROW_TIP_START = 1;

	public static final int ARROW_TIP_END = 2;

	public static final int ARROW_TIP_BOTH = 3;

	protected Vector fPoints;

	private HashMap<String, Object> fAttributes = new HashMap<String, Object>();

	public PolyLineFigure()
	{
		this(4);
	}

	public PolyLineFigure(int size)
	{
		fPoints = new Vector(size);
	}

	public PolyLineFigure(int x, int y)
	{
		fPoints = new Vector();
		fPoints.addElement(new Point(x, y));
	}

	public Rectangle displayBox()
	{
		Rectangle r = null;
		for (int i = 0; i < fPoints.size(); i++)
		{
			Point p = (Point) fPoints.elementAt(i);
			if (r == null)
			{
				r = new Rectangle(p);
			}
			else
			{
				r.add(p);
			}
		}
		return r == null ? new Rectangle() : r;
	}

	public boolean isEmpty()
	{
		return size().width < 3 && size().height < 3;
	}

	public Vector handles()
	{
		Vector handles = new Vector(fPoints.size());
		for (int i = 0; i < fPoints.size(); i++)
		{
			handles.addElement(new PolyLineHandle(this, i));
		}
		return handles;
	}

	/**
	 * JHotDraw's PolyLineFigure leaves this method empty and reshapes the line only through its
	 * point handles; this stub also sets the first and last point from the box.
	 */
	public void basicDisplayBox(Point origin, Point corner)
	{
		// a line is shaped by its points: a box sets its first and last
		if (fPoints.isEmpty())
		{
			fPoints.addElement(new Point(origin));
		}
		if (fPoints.size() < 2)
		{
			fPoints.addElement(new Point(corner));
		}
		else
		{
			fPoints.setElementAt(new Point(corner), fPoints.size() - 1);
		}
	}

	public void addPoint(int x, int y)
	{
		willChange();
		fPoints.addElement(new Point(x, y));
		changed();
	}

	public Enumeration points()
	{
		return ((Vector) fPoints.clone()).elements();
	}

	public int pointCount()
	{
		return fPoints.size();
	}

	protected void basicMoveBy(int dx, int dy)
	{
		for (int i = 0; i < fPoints.size(); i++)
		{
			((Point) fPoints.elementAt(i)).translate(dx, dy);
		}
	}

	public void setPointAt(Point p, int i)
	{
		willChange();
		fPoints.setElementAt(new Point(p), i);
		changed();
	}

	public void insertPointAt(Point p, int i)
	{
		willChange();
		fPoints.insertElementAt(new Point(p), i);
		changed();
	}

	public void removePointAt(int i)
	{
		willChange();
		fPoints.removeElementAt(i);
		changed();
	}

	public int splitSegment(int x, int y)
	{
		int i = findSegment(x, y);
		if (i != -1)
		{
			insertPointAt(new Point(x, y), i + 1);
			return i + 1;
		}
		return -1;
	}

	public Point pointAt(int i)
	{
		return new Point((Point) fPoints.elementAt(i));
	}

	public boolean joinSegments(int x, int y)
	{
		for (int i = 1; i < fPoints.size() - 1; i++)
		{
			Point p = pointAt(i);
			if (p.distance(x, y) < 3)
			{
				removePointAt(i);
				return true;
			}
		}
		return false;
	}

	public int findSegment(int x, int y)
	{
		for (int i = 0; i < fPoints.size() - 1; i++)
		{
			Point p1 = pointAt(i);
			Point p2 = pointAt(i + 1);
			if (Line2D.ptSegDist(p1.x, p1.y, p2.x, p2.y, x, y) < 3)
			{
				return i;
			}
		}
		return -1;
	}

	public boolean containsPoint(int x, int y)
	{
		Rectangle bounds = displayBox();
		bounds.grow(4, 4);
		return bounds.contains(x, y) && findSegment(x, y) != -1;
	}

	public void draw(Graphics g)
	{
		g.setColor(getFrameColor());
		for (int i = 0; i < fPoints.size() - 1; i++)
		{
			Point p1 = pointAt(i);
			Point p2 = pointAt(i + 1);
			g.drawLine(p1.x, p1.y, p2.x, p2.y);
		}
		int arrowMode = getArrowMode();
		if (fPoints.size() >= 2)
		{
			if ((arrowMode & ARROW_TIP_START) != 0)
			{
				drawArrow(g, pointAt(1), pointAt(0));
			}
			if ((arrowMode & ARROW_TIP_END) != 0)
			{
				drawArrow(g, pointAt(fPoints.size() - 2), pointAt(fPoints.size() - 1));
			}
		}
	}

	/**
	 * JHotDraw draws the arrow tips as start and end line decorations; this stub draws a fixed
	 * filled tip, 10 pixels long with sides 20 degrees off the line.
	 */
	private static void drawArrow(Graphics g, Point from, Point tip)
	{
		double angle = Math.atan2(tip.y - from.y, tip.x - from.x);
		int length = 10;
		double spread = Math.toRadians(20);
		Polygon p = new Polygon();
		p.addPoint(tip.x, tip.y);
		p.addPoint((int) Math.round(tip.x - length * Math.cos(angle - spread)), (int) Math.round(tip.y - length * Math.sin(angle - spread)));
		p.addPoint((int) Math.round(tip.x - length * Math.cos(angle + spread)), (int) Math.round(tip.y - length * Math.sin(angle + spread)));
		g.fillPolygon(p);
	}

	public int getArrowMode()
	{
		Object mode = getAttribute("ArrowMode");
		return mode instanceof Integer ? ((Integer) mode).intValue() : ARROW_TIP_NONE;
	}

	public Color getFrameColor()
	{
		Object color = getAttribute("FrameColor");
		return color instanceof Color ? (Color) color : Color.black;
	}

	/**
	 * JHotDraw's PolyLineFigure answers ArrowMode from its start and end decorations; this stub
	 * keeps every attribute, ArrowMode included, in its own map and falls back to the
	 * AttributeFigure defaults.
	 */
	public Object getAttribute(String name)
	{
		if (fAttributes.containsKey(name))
		{
			return fAttributes.get(name);
		}
		return AttributeFigure.getDefaultAttribute(name);
	}

	/**
	 * In JHotDraw, setting ArrowMode installs or clears the start and end decorations; this stub
	 * only stores the value, which draw reads back.
	 */
	public void setAttribute(String name, Object value)
	{
		fAttributes.put(name, value);
		changed();
	}

	public Object clone()
	{
		PolyLineFigure copy = (PolyLineFigure) super.clone();
		copy.fPoints = new Vector();
		for (int i = 0; i < fPoints.size(); i++)
		{
			copy.fPoints.addElement(new Point((Point) fPoints.elementAt(i)));
		}
		copy.fAttributes = new HashMap<String, Object>(fAttributes);
		return copy;
	}

	/**
	 * A handle on one point of the line, which moves it.
	 */
	public static class PolyLineHandle extends AbstractHandle
	{
		private final int fIndex;

		public PolyLineHandle(PolyLineFigure owner, int index)
		{
			super(owner);
			fIndex = index;
		}

		public Point locate()
		{
			PolyLineFigure line = (PolyLineFigure) owner();
			return fIndex < line.pointCount() ? line.pointAt(fIndex) : new Point();
		}

		public void invokeStart(int x, int y, DrawingView view)
		{
			UndoActivity activity = new UndoActivity(view, fIndex, locate());
			activity.setAffectedFigures(new CH.ifa.draw.standard.SingleFigureEnumerator(owner()));
			setUndoActivity(activity);
		}

		public void invokeStep(int x, int y, int anchorX, int anchorY, DrawingView view)
		{
			((PolyLineFigure) owner()).setPointAt(new Point(x, y), fIndex);
		}

		/**
		 * Undoes and redoes the move of one point.
		 */
		public static class UndoActivity extends UndoableAdapter
		{
			private final int fPointIndex;

			private Point fOldPoint;

			public UndoActivity(DrawingView view, int pointIndex, Point oldPoint)
			{
				super(view);
				fPointIndex = pointIndex;
				fOldPoint = oldPoint;
				setUndoable(true);
				setRedoable(true);
			}

			public boolean undo()
			{
				return super.undo() && swap();
			}

			public boolean redo()
			{
				return isRedoable() && swap();
			}

			private boolean swap()
			{
				if (getAffectedFiguresCount() == 0)
				{
					return false;
				}
				PolyLineFigure line = (PolyLineFigure) getAffectedFigures().nextFigure();
				Point current = line.pointAt(fPointIndex);
				line.setPointAt(fOldPoint, fPointIndex);
				fOldPoint = current;
				return true;
			}
		}
	}
}
