/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.framework;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * What the mouse does in a drawing view (select, create a figure, connect ...).
 */
public interface Tool
{
	public boolean isActive();

	public void activate();

	public void deactivate();

	public void mouseDown(MouseEvent e, int x, int y);

	public void mouseDrag(MouseEvent e, int x, int y);

	public void mouseUp(MouseEvent e, int x, int y);

	public void mouseMove(MouseEvent evt, int x, int y);

	public void keyDown(KeyEvent evt, int key);

	public boolean isEnabled();

	public void setEnabled(boolean enableUsableCheck);

	public boolean isUsable();

	public void setUsable(boolean newIsUsable);

	public DrawingEditor editor();

	public CH.ifa.draw.util.Undoable getUndoActivity();

	public void setUndoActivity(CH.ifa.draw.util.Undoable newUndoableActivity);
}
