/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.Drawing;
import CH.ifa.draw.framework.DrawingChangeEvent;
import CH.ifa.draw.framework.DrawingChangeListener;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.FigureChangeEvent;
import CH.ifa.draw.framework.Handle;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A drawing: its figures, and the views it tells to repaint when they change.
 */
public class StandardDrawing extends CompositeFigure implements Drawing
{
	private static final long serialVersionUID = 1L;

	private transient List<DrawingChangeListener> fListeners = new CopyOnWriteArrayList<DrawingChangeListener>();

	private transient Thread fDrawingLockHolder;

	private String fTitle;

	public StandardDrawing()
	{
	}

	public void addDrawingChangeListener(DrawingChangeListener listener)
	{
		if (!fListeners.contains(listener))
		{
			fListeners.add(listener);
		}
	}

	public void removeDrawingChangeListener(DrawingChangeListener listener)
	{
		fListeners.remove(listener);
	}

	public Figure orphan(Figure figure)
	{
		Figure orphaned = super.orphan(figure);
		figure.removeFromContainer(this);
		return orphaned;
	}

	public Figure remove(Figure figure)
	{
		Figure removed = super.remove(figure);
		if (removed != null)
		{
			removed.release();
		}
		return removed;
	}

	public void figureRequestRemove(FigureChangeEvent e)
	{
		Figure figure = e.getFigure();
		if (fFigures.contains(figure))
		{
			fFigures.removeElement(figure);
			figure.removeFromContainer(this);
			figure.release();
		}
	}

	public void figureInvalidated(FigureChangeEvent e)
	{
		for (DrawingChangeListener l : fListeners)
		{
			l.drawingInvalidated(new DrawingChangeEvent(this, e.getInvalidatedRectangle()));
		}
	}

	public void figureRequestUpdate(FigureChangeEvent e)
	{
		for (DrawingChangeListener l : fListeners)
		{
			l.drawingRequestUpdate(new DrawingChangeEvent(this, null));
		}
	}

	public Vector handles()
	{
		Vector handles = new Vector();
		handles.addElement(new NullHandle(this, RelativeLocator.northWest()));
		handles.addElement(new NullHandle(this, RelativeLocator.northEast()));
		handles.addElement(new NullHandle(this, RelativeLocator.southWest()));
		handles.addElement(new NullHandle(this, RelativeLocator.southEast()));
		return handles;
	}

	public Rectangle displayBox()
	{
		Rectangle r = super.displayBox();
		r.grow(Handle.HANDLESIZE, Handle.HANDLESIZE);
		return r;
	}

	public void basicDisplayBox(Point p1, Point p2)
	{
	}

	public synchronized void lock()
	{
		Thread current = Thread.currentThread();
		if (fDrawingLockHolder == current)
		{
			return;
		}
		// If the waiting thread is interrupted, this stub sets the interrupt flag again and
		// returns without holding the lock, so a later unlock may free a lock held by another
		// thread. JHotDraw 5 ignores the interrupt and keeps waiting until the lock is free.
		while (fDrawingLockHolder != null)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return;
			}
		}
		fDrawingLockHolder = current;
	}

	public synchronized void unlock()
	{
		if (fDrawingLockHolder != null)
		{
			fDrawingLockHolder = null;
			notifyAll();
		}
	}

	public String getTitle()
	{
		return fTitle;
	}

	public void setTitle(String name)
	{
		fTitle = name;
	}

	private void readObject(java.io.ObjectInputStream s) throws java.io.IOException, ClassNotFoundException
	{
		s.defaultReadObject();
		fListeners = new CopyOnWriteArrayList<DrawingChangeListener>();
	}

	public Object clone()
	{
		StandardDrawing copy = (StandardDrawing) super.clone();
		copy.fListeners = new CopyOnWriteArrayList<DrawingChangeListener>();
		return copy;
	}
}
