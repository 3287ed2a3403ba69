/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.Connector;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.FigureChangeEvent;
import CH.ifa.draw.framework.FigureChangeListener;
import CH.ifa.draw.framework.FigureEnumeration;
import CH.ifa.draw.framework.Handle;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Base of the figures: it keeps the listeners and turns moves and box changes into the change
 * events the drawing and its views repaint from.
 */
public abstract class AbstractFigure implements Figure
{
	private static final long serialVersionUID = 1L;

	private transient FigureChangeEventMulticaster fListeners;

	private int fZ;

	protected AbstractFigure()
	{
	}

	public void moveBy(int dx, int dy)
	{
		willChange();
		basicMoveBy(dx, dy);
		changed();
	}

	protected abstract void basicMoveBy(int dx, int dy);

	public void displayBox(Point origin, Point corner)
	{
		willChange();
		basicDisplayBox(origin, corner);
		changed();
	}

	public abstract void basicDisplayBox(Point origin, Point corner);

	public abstract Rectangle displayBox();

	public abstract Vector handles();

	public FigureEnumeration figures()
	{
		List<Figure> self = new ArrayList<Figure>();
		self.add(this);
		return new FigureEnumerator(self);
	}

	public Dimension size()
	{
		return new Dimension(displayBox().width, displayBox().height);
	}

	public boolean isEmpty()
	{
		return size().width < 3 || size().height < 3;
	}

	public Figure findFigureInside(int x, int y)
	{
		return containsPoint(x, y) ? this : null;
	}

	public boolean containsPoint(int x, int y)
	{
		return displayBox().contains(x, y);
	}

	public void displayBox(Rectangle r)
	{
		displayBox(new Point(r.x, r.y), new Point(r.x + r.width, r.y + r.height));
	}

	public boolean includes(Figure figure)
	{
		return figure == this;
	}

	public FigureEnumeration decompose()
	{
		return figures();
	}

	public void addToContainer(FigureChangeListener c)
	{
		addFigureChangeListener(c);
		invalidate();
	}

	public void removeFromContainer(FigureChangeListener c)
	{
		invalidate();
		removeFigureChangeListener(c);
	}

	public synchronized void addFigureChangeListener(FigureChangeListener l)
	{
		if (fListeners == null)
		{
			fListeners = new FigureChangeEventMulticaster();
		}
		fListeners.add(l);
	}

	public synchronized void removeFigureChangeListener(FigureChangeListener l)
	{
		if (fListeners != null)
		{
			fListeners.remove(l);
		}
	}

	public synchronized FigureChangeListener listener()
	{
		return fListeners == null || fListeners.isEmpty() ? null : fListeners.single();
	}

	public void release()
	{
		FigureChangeListener l = listener();
		if (l != null)
		{
			l.figureRemoved(new FigureChangeEvent(this));
		}
	}

	public void invalidate()
	{
		FigureChangeListener l = listener();
		if (l != null)
		{
			Rectangle r = (Rectangle) displayBox().clone();
			r.grow(Handle.HANDLESIZE, Handle.HANDLESIZE);
			l.figureInvalidated(new FigureChangeEvent(this, r));
		}
	}

	public void willChange()
	{
		invalidate();
	}

	public void changed()
	{
		invalidate();
		FigureChangeListener l = listener();
		if (l != null)
		{
			l.figureChanged(new FigureChangeEvent(this));
		}
	}

	public Point center()
	{
		Rectangle r = displayBox();
		return new Point(r.x + r.width / 2, r.y + r.height / 2);
	}

	public boolean canConnect()
	{
		return true;
	}

	public Insets connectionInsets()
	{
		return new Insets(0, 0, 0, 0);
	}

	public Connector connectorAt(int x, int y)
	{
		return new ChopBoxConnector(this);
	}

	public void connectorVisibility(boolean isVisible)
	{
	}

	public Object getAttribute(String name)
	{
		return null;
	}

	public void setAttribute(String name, Object value)
	{
	}

	public boolean isAttributeSupported(String name)
	{
		return getAttribute(name) != null;
	}

	public int getZValue()
	{
		return fZ;
	}

	public void setZValue(int z)
	{
		fZ = z;
	}

	public Object clone()
	{
		try
		{
			// This stub makes a shallow copy with Object.clone and clears only the listeners, so
			// any object fields of subclasses are shared with the original; JHotDraw instead
			// clones a figure by writing it to a stream and reading it back, which copies it
			// deeply.
			AbstractFigure copy = (AbstractFigure) super.clone();
			copy.fListeners = null;
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.toString());
		}
	}
}
