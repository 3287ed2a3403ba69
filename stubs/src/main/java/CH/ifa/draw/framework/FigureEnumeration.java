/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.framework;

import java.util.Enumeration;

/**
 * Enumerates figures.
 */
public interface FigureEnumeration extends Enumeration
{
	public Figure nextFigure();

	public void reset();
}
