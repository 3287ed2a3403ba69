/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.framework;

/**
 * Listens to the selection of a view.
 */
public interface FigureSelectionListener
{
	public void figureSelectionChanged(DrawingView view);
}
