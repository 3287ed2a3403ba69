/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.FigureEnumeration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Enumerates the figures of a collection, as they were when it was made.
 */
public final class FigureEnumerator implements FigureEnumeration
{

	private final List fFigures;

	private int fIndex;

	public FigureEnumerator(Collection c)
	{
		fFigures = new ArrayList(c);
	}

	public boolean hasMoreElements()
	{
		return fIndex < fFigures.size();
	}

	public Object nextElement()
	{
		return nextFigure();
	}

	public Figure nextFigure()
	{
		if (fIndex >= fFigures.size())
		{
			throw new NoSuchElementException();
		}
		return (Figure) fFigures.get(fIndex++);
	}

	public void reset()
	{
		fIndex = 0;
	}

	public static FigureEnumeration getEmptyEnumeration()
	{
		return new FigureEnumerator(new ArrayList());
	}
}
