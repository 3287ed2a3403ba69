/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.util;

import CH.ifa.draw.framework.DrawingEditor;

/**
 * An operation on the drawing of an editor, e.g. of a menu.
 */
public interface Command
{
	public void execute();

	public boolean isExecutable();

	public String name();

	public DrawingEditor getDrawingEditor();

	public Undoable getUndoActivity();

	public void setUndoActivity(Undoable newUndoableActivity);
}
