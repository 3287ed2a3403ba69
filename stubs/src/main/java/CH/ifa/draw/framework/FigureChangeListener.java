/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.framework;

import java.util.EventListener;

/**
 * Listens to the changes of figures.
 */
public interface FigureChangeListener extends EventListener
{
	public void figureInvalidated(FigureChangeEvent e);

	public void figureChanged(FigureChangeEvent e);

	public void figureRemoved(FigureChangeEvent e);

	public void figureRequestRemove(FigureChangeEvent e);

	public void figureRequestUpdate(FigureChangeEvent e);
}
