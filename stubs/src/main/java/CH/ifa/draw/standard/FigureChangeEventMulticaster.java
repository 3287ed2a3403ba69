/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.FigureChangeEvent;
import CH.ifa.draw.framework.FigureChangeListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands figure change events to several listeners.
 */
public class FigureChangeEventMulticaster implements FigureChangeListener
{
	private final List<FigureChangeListener> fListeners = new CopyOnWriteArrayList<FigureChangeListener>();

	/**
	 * JHotDraw's class extends AWTEventMulticaster and chains listeners through static add and
	 * remove. This stub keeps one list instead and skips null or repeated listeners.
	 */
	public void add(FigureChangeListener l)
	{
		if (l != null && !fListeners.contains(l))
		{
			fListeners.add(l);
		}
	}

	public void remove(FigureChangeListener l)
	{
		fListeners.remove(l);
	}

	public boolean isEmpty()
	{
		return fListeners.isEmpty();
	}

	public FigureChangeListener single()
	{
		return fListeners.size() == 1 ? fListeners.get(0) : this;
	}

	public void figureInvalidated(FigureChangeEvent e)
	{
		for (FigureChangeListener l : fListeners)
		{
			l.figureInvalidated(e);
		}
	}

	public void figureChanged(FigureChangeEvent e)
	{
		for (FigureChangeListener l : fListeners)
		{
			l.figureChanged(e);
		}
	}

	public void figureRemoved(FigureChangeEvent e)
	{
		for (FigureChangeListener l : fListeners)
		{
			l.figureRemoved(e);
		}
	}

	public void figureRequestRemove(FigureChangeEvent e)
	{
		for (FigureChangeListener l : fListeners)
		{
			l.figureRequestRemove(e);
		}
	}

	public void figureRequestUpdate(FigureChangeEvent e)
	{
		for (FigureChangeListener l : fListeners)
		{
			l.figureRequestUpdate(e);
		}
	}
}
