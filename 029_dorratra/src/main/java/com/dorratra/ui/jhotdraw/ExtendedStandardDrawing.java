/*
 * Lets the superclass handle each add, remove or orphan of a figure, and each change a figure
 * reports, and only then notifies every registered listener. Registering, unregistering and
 * copying the list all hold the drawing's lock. The notification loop runs on the copy outside the
 * lock, so a listener may add or remove listeners during its callback.
 */
package com.dorratra.ui.jhotdraw;

import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.FigureChangeEvent;
import CH.ifa.draw.standard.StandardDrawing;

import java.util.Vector;

/**
 * A standard drawing that tells its {@link IDrawingAlteredListener}s whenever a figure is added,
 * removed or changed.
 */
public class ExtendedStandardDrawing extends StandardDrawing
{
	private static final long serialVersionUID = 1L;

	private transient Vector fDrawingAlteredListeners = new Vector();

	public ExtendedStandardDrawing()
	{
		super();
	}

	public synchronized void addDrawingAlteredListener(IDrawingAlteredListener listener)
	{
		// A listener that is already registered is not added again, so it is called only once per
		// alteration.
		if (!getDrawingAlteredListeners().contains(listener))
		{
			getDrawingAlteredListeners().add(listener);
		}
	}

	public synchronized void removeDrawingAlteredListener(IDrawingAlteredListener listener)
	{
		getDrawingAlteredListeners().remove(listener);
	}

	public Figure add(Figure figure)
	{
		Figure added = super.add(figure);
		fireDrawingAltered();
		return added;
	}

	public Figure remove(Figure figure)
	{
		Figure removed = super.remove(figure);
		fireDrawingAltered();
		return removed;
	}

	public Figure orphan(Figure figure)
	{
		Figure orphaned = super.orphan(figure);
		fireDrawingAltered();
		return orphaned;
	}

	/**
	 * This runs for every change any figure reports, including moves and attribute edits, so
	 * listeners may be called often.
	 */
	public void figureChanged(FigureChangeEvent e)
	{
		super.figureChanged(e);
		fireDrawingAltered();
	}

	protected void fireDrawingAltered()
	{
		Object[] listeners;
		synchronized (this)
		{
			// The list is copied under the lock and iterated without it, so callbacks never run
			// while the lock is held.
			listeners = getDrawingAlteredListeners().toArray();
		}
		for (int i = 0; i < listeners.length; i++)
		{
			((IDrawingAlteredListener)listeners[i]).IDrawingAlteredListener_drawingAltered();
		}
	}

	private Vector getDrawingAlteredListeners()
	{
		// a deserialized or cloned drawing has no listeners of its own
		if (fDrawingAlteredListeners == null)
		{
			fDrawingAlteredListeners = new Vector();
		}
		return fDrawingAlteredListeners;
	}

	public Object clone()
	{
		ExtendedStandardDrawing clone = (ExtendedStandardDrawing)super.clone();
		// The copy gets an empty list, so listeners of the original are not told about changes to
		// the clone.
		clone.fDrawingAlteredListeners = new Vector();
		return clone;
	}
}
