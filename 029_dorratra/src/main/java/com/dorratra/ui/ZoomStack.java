package com.dorratra.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The zoom history of a chart: the bounds it showed, from the full bounds (all the way out) to the
 * current zoom. Zooming out steps back and keeps the zooms it left, so zooming in can return to
 * them until a new zoom replaces them. Listeners hear of every change.
 */
public class ZoomStack
{
	private final List<Entry> fEntries = new ArrayList<Entry>();

	private int fCurrent = -1;

	private final List<ChangeListener> fListeners = new CopyOnWriteArrayList<ChangeListener>();

	public ZoomStack()
	{
	}

	public void addChangeListener(ChangeListener listener)
	{
		fListeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener)
	{
		fListeners.remove(listener);
	}

	/**
	 * Starts the history over with these full bounds.
	 */
	public synchronized void reset(Bounds fullBounds)
	{
		fEntries.clear();
		fEntries.add(new Entry(fullBounds, false));
		fCurrent = 0;
		fireChanged();
	}

	public void reset(double xMin, double xMax, double yMin, double yMax)
	{
		reset(new Bounds(xMin, xMax, yMin, yMax));
	}

	/**
	 * @return the bounds shown now, null before the first reset
	 */
	public synchronized Bounds getCurrentZoom()
	{
		return (fCurrent < 0) ? null : fEntries.get(fCurrent).fBounds;
	}

	/**
	 * @return whether the current zoom narrowed the time axis only, keeping the y range
	 */
	public synchronized boolean isCurrentZoomConstrainToTimeAxis()
	{
		return (fCurrent >= 0) && fEntries.get(fCurrent).fConstrainToTimeAxis;
	}

	public synchronized boolean canZoomIn()
	{
		return fCurrent < fEntries.size() - 1;
	}

	public synchronized boolean canZoomOut()
	{
		return fCurrent > 0;
	}

	/**
	 * Returns to the zoom that the last zoom-out left.
	 */
	public synchronized Bounds zoomIn()
	{
		if (canZoomIn())
		{
			fCurrent++;
			fireChanged();
		}
		return getCurrentZoom();
	}

	public synchronized Bounds zoomOut()
	{
		if (canZoomOut())
		{
			fCurrent--;
			fireChanged();
		}
		return getCurrentZoom();
	}

	public synchronized Bounds zoomAllTheWayOut()
	{
		if (fCurrent > 0)
		{
			fCurrent = 0;
			fireChanged();
		}
		return getCurrentZoom();
	}

	/**
	 * Zooms to new bounds; the zooms that zooming out left are dropped.
	 */
	public void zoomTo(double xMin, double xMax, double yMin, double yMax)
	{
		push(new Entry(new Bounds(xMin, xMax, yMin, yMax), false));
	}

	/**
	 * Zooms into a time range.
	 *
	 * @param useExistingYDomain whether the y range of the current zoom is kept (only the time axis
	 *        is narrowed)
	 */
	public synchronized void zoomInTo(long xMin, long xMax, double yMin, double yMax, boolean useExistingYDomain)
	{
		Bounds current = getCurrentZoom();
		if (useExistingYDomain && (current != null))
		{
			yMin = current.getYMin();
			yMax = current.getYMax();
		}
		push(new Entry(new Bounds(xMin, xMax, yMin, yMax), useExistingYDomain));
	}

	/**
	 * Makes wider bounds the full bounds: the current (all the way out) bounds become a zoom into
	 * them.
	 */
	public synchronized void zoomOutTo(Bounds bounds)
	{
		fEntries.add(0, new Entry(bounds, false));
		fCurrent = 0;
		fireChanged();
	}

	private synchronized void push(Entry entry)
	{
		while (fEntries.size() > fCurrent + 1)
		{
			fEntries.remove(fEntries.size() - 1);
		}
		fEntries.add(entry);
		fCurrent = fEntries.size() - 1;
		fireChanged();
	}

	private void fireChanged()
	{
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener listener : fListeners)
		{
			listener.stateChanged(event);
		}
	}

	private static final class Entry
	{
		final Bounds fBounds;

		final boolean fConstrainToTimeAxis;

		Entry(Bounds bounds, boolean constrainToTimeAxis)
		{
			fBounds = bounds;
			fConstrainToTimeAxis = constrainToTimeAxis;
		}
	}
}
