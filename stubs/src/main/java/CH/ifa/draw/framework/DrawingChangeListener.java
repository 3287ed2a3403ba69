/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.framework;

import java.util.EventListener;

/**
 * Listens to the changes of a drawing.
 */
public interface DrawingChangeListener extends EventListener
{
	public void drawingInvalidated(DrawingChangeEvent e);

	public void drawingRequestUpdate(DrawingChangeEvent e);
}
