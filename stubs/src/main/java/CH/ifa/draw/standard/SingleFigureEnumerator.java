/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.FigureEnumeration;

import java.util.NoSuchElementException;

/**
 * Enumerates one figure.
 */
public final class SingleFigureEnumerator implements FigureEnumeration
{
	private final Figure fFigure;

	private boolean fDone;

	public SingleFigureEnumerator(Figure figure)
	{
		fFigure = figure;
	}

	public boolean hasMoreElements()
	{
		return !fDone && fFigure != null;
	}

	public Object nextElement()
	{
		return nextFigure();
	}

	public Figure nextFigure()
	{
		if (!hasMoreElements())
		{
			throw new NoSuchElementException();
		}
		fDone = true;
		return fFigure;
	}

	public void reset()
	{
		fDone = false;
	}
}
