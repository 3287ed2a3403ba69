/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.util;

import CH.ifa.draw.framework.DrawingView;
import CH.ifa.draw.framework.FigureEnumeration;

/**
 * What a command or tool did, so that it can be undone and redone.
 */
public interface Undoable
{
	public boolean undo();

	public boolean redo();

	public boolean isUndoable();

	public void setUndoable(boolean newIsUndoable);

	public boolean isRedoable();

	public void setRedoable(boolean newIsRedoable);

	public void release();

	public DrawingView getDrawingView();

	public void setAffectedFigures(FigureEnumeration newAffectedFigures);

	public FigureEnumeration getAffectedFigures();

	public int getAffectedFiguresCount();
}
