/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.util;

import java.util.Vector;

/**
 * The undo and redo stacks of an editor, each at most a buffer size deep.
 */
public class UndoManager
{
	public static final int DEFAULT_BUFFER_SIZE = 20;

	private final Vector fRedoStack = new Vector();

	private final Vector fUndoStack = new Vector();

	private int fMaxStackCapacity;

	public UndoManager()
	{
		this(DEFAULT_BUFFER_SIZE);
	}

	public UndoManager(int newUndoStackSize)
	{
		fMaxStackCapacity = newUndoStackSize;
	}

	public void pushUndo(Undoable undoActivity)
	{
		if (undoActivity.isUndoable())
		{
			push(fUndoStack, undoActivity);
		}
		else
		{
			// an activity that cannot be undone ends the history before it
			clearUndos();
		}
	}

	public void pushRedo(Undoable redoActivity)
	{
		if (redoActivity.isRedoable())
		{
			push(fRedoStack, redoActivity);
		}
		else
		{
			clearRedos();
		}
	}

	private void push(Vector stack, Undoable activity)
	{
		if (stack.size() >= fMaxStackCapacity)
		{
			((Undoable) stack.remove(0)).release();
		}
		stack.addElement(activity);
	}

	public boolean isUndoable()
	{
		return !fUndoStack.isEmpty() && ((Undoable) fUndoStack.lastElement()).isUndoable();
	}

	public boolean isRedoable()
	{
		return !fRedoStack.isEmpty() && ((Undoable) fRedoStack.lastElement()).isRedoable();
	}

	public Undoable popUndo()
	{
		return fUndoStack.isEmpty() ? null : (Undoable) fUndoStack.remove(fUndoStack.size() - 1);
	}

	public Undoable popRedo()
	{
		return fRedoStack.isEmpty() ? null : (Undoable) fRedoStack.remove(fRedoStack.size() - 1);
	}

	public Undoable peekUndo()
	{
		return fUndoStack.isEmpty() ? null : (Undoable) fUndoStack.lastElement();
	}

	public Undoable peekRedo()
	{
		return fRedoStack.isEmpty() ? null : (Undoable) fRedoStack.lastElement();
	}

	public int getUndoSize()
	{
		return fUndoStack.size();
	}

	public int getRedoSize()
	{
		return fRedoStack.size();
	}

	public void clearUndos()
	{
		clearStack(fUndoStack);
	}

	public void clearRedos()
	{
		clearStack(fRedoStack);
	}

	protected void clearStack(Vector stack)
	{
		for (int i = 0; i < stack.size(); i++)
		{
			((Undoable) stack.elementAt(i)).release();
		}
		stack.removeAllElements();
	}
}
