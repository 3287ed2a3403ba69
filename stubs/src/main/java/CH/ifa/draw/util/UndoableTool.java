/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.util;

import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.Tool;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Hands the mouse and keys to a tool; when the tool is done, what it did goes on its editor's undo
 * stack.
 */
public class UndoableTool implements Tool
{
	private final Tool fWrappedTool;

	public UndoableTool(Tool newWrappedTool)
	{
		fWrappedTool = newWrappedTool;
	}

	public void activate()
	{
		fWrappedTool.activate();
	}

	public void deactivate()
	{
		fWrappedTool.deactivate();
		Undoable undoActivity = fWrappedTool.getUndoActivity();
		if (undoActivity != null && undoActivity.isUndoable())
		{
			editor().getUndoManager().pushUndo(undoActivity);
			editor().getUndoManager().clearRedos();
		}
		fWrappedTool.setUndoActivity(null);
	}

	public void mouseDown(MouseEvent e, int x, int y)
	{
		fWrappedTool.mouseDown(e, x, y);
	}

	public void mouseDrag(MouseEvent e, int x, int y)
	{
		fWrappedTool.mouseDrag(e, x, y);
	}

	public void mouseUp(MouseEvent e, int x, int y)
	{
		fWrappedTool.mouseUp(e, x, y);
	}

	public void mouseMove(MouseEvent evt, int x, int y)
	{
		fWrappedTool.mouseMove(evt, x, y);
	}

	public void keyDown(KeyEvent evt, int key)
	{
		fWrappedTool.keyDown(evt, key);
	}

	public boolean isActive()
	{
		return fWrappedTool.isActive();
	}

	public boolean isEnabled()
	{
		return fWrappedTool.isEnabled();
	}

	public void setEnabled(boolean enableUsableCheck)
	{
		fWrappedTool.setEnabled(enableUsableCheck);
	}

	public boolean isUsable()
	{
		return fWrappedTool.isUsable();
	}

	public void setUsable(boolean newIsUsable)
	{
		fWrappedTool.setUsable(newIsUsable);
	}

	public DrawingEditor editor()
	{
		return fWrappedTool.editor();
	}

	public Undoable getUndoActivity()
	{
		return fWrappedTool.getUndoActivity();
	}

	public void setUndoActivity(Undoable newUndoableActivity)
	{
		fWrappedTool.setUndoActivity(newUndoableActivity);
	}

	public Tool getWrappedTool()
	{
		return fWrappedTool;
	}
}
