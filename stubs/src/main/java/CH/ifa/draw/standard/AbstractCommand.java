/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.DrawingView;
import CH.ifa.draw.util.Command;
import CH.ifa.draw.util.Undoable;

/**
 * Base of the commands on the current view of an editor.
 */
public abstract class AbstractCommand implements Command
{
	private final String fName;

	private final DrawingEditor fDrawingEditor;

	private Undoable fUndoActivity;

	public AbstractCommand(String newName, DrawingEditor newDrawingEditor)
	{
		fName = newName;
		fDrawingEditor = newDrawingEditor;
	}

	public void execute()
	{
		if (view() == null)
		{
			throw new IllegalStateException("execute should not be called when the editor has no view");
		}
	}

	public boolean isExecutable()
	{
		return view() != null && isExecutableWithView();
	}

	protected boolean isExecutableWithView()
	{
		return true;
	}

	public String name()
	{
		return fName;
	}

	public DrawingEditor getDrawingEditor()
	{
		return fDrawingEditor;
	}

	public DrawingView view()
	{
		return fDrawingEditor.view();
	}

	public Undoable getUndoActivity()
	{
		return fUndoActivity;
	}

	public void setUndoActivity(Undoable newUndoableActivity)
	{
		fUndoActivity = newUndoableActivity;
	}
}
