/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.util;

import CH.ifa.draw.framework.DrawingEditor;

/**
 * Runs a command and puts what it did on its editor's undo stack.
 */
public class UndoableCommand implements Command
{
	private final Command fWrappedCommand;

	public UndoableCommand(Command newWrappedCommand)
	{
		fWrappedCommand = newWrappedCommand;
	}

	public void execute()
	{
		fWrappedCommand.execute();
		Undoable undoActivity = fWrappedCommand.getUndoActivity();
		if (undoActivity != null && undoActivity.isUndoable())
		{
			getDrawingEditor().getUndoManager().pushUndo(undoActivity);
			getDrawingEditor().getUndoManager().clearRedos();
		}
		fWrappedCommand.setUndoActivity(null);
		if (getDrawingEditor().view() != null)
		{
			getDrawingEditor().figureSelectionChanged(getDrawingEditor().view());
		}
	}

	public boolean isExecutable()
	{
		return fWrappedCommand.isExecutable();
	}

	public String name()
	{
		return fWrappedCommand.name();
	}

	public DrawingEditor getDrawingEditor()
	{
		return fWrappedCommand.getDrawingEditor();
	}

	public Undoable getUndoActivity()
	{
		return fWrappedCommand.getUndoActivity();
	}

	public void setUndoActivity(Undoable newUndoableActivity)
	{
		fWrappedCommand.setUndoActivity(newUndoableActivity);
	}

	protected Command getWrappedCommand()
	{
		return fWrappedCommand;
	}
}
