/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.framework;

import java.util.EventListener;

/**
 * Listens to the views of an editor coming, going and being selected.
 */
public interface ViewChangeListener extends EventListener
{
	public void viewSelectionChanged(DrawingView oldView, DrawingView newView);

	public void viewCreated(DrawingView view);

	public void viewDestroying(DrawingView view);
}
