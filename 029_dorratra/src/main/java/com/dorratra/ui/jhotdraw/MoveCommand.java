/*
 * Moves every selected figure of the view by the command's fixed dx and dy and registers an undo
 * activity that remembers those figures, so undo moves them back by the negated offsets and redo
 * repeats the move.
 */
package com.dorratra.ui.jhotdraw;

import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.FigureEnumeration;
import CH.ifa.draw.standard.AbstractCommand;
import CH.ifa.draw.standard.FigureEnumerator;
import CH.ifa.draw.util.UndoableAdapter;

import java.util.Vector;

/**
 * Moves the selected figures of the editor's view by a fixed offset (the cursor keys of the
 * editor), undoably.
 */
public class MoveCommand extends AbstractCommand
{
	private final int fDx;

	private final int fDy;

	public MoveCommand(String name, DrawingEditor editor, int dx, int dy)
	{
		super(name, editor);
		fDx = dx;
		fDy = dy;
	}

	public void execute()
	{
		super.execute();
		Vector selected = view().selection();
		if (selected.isEmpty())
		{
			return;
		}
		UndoActivity activity = new UndoActivity(this);
		// The selection is copied so that undo and redo act on the figures moved now, even if the
		// selection changes later.
		activity.setAffectedFigures(new FigureEnumerator(new Vector(selected)));
		setUndoActivity(activity);
		moveBy(activity.getAffectedFigures(), fDx, fDy);
		view().checkDamage();
	}

	protected boolean isExecutableWithView()
	{
		// Keeps the command disabled while nothing is selected.
		return view().selectionCount() > 0;
	}

	static void moveBy(FigureEnumeration figures, int dx, int dy)
	{
		while (figures.hasMoreElements())
		{
			figures.nextFigure().moveBy(dx, dy);
		}
	}

	public static class UndoActivity extends UndoableAdapter
	{
		private final MoveCommand fCommand;

		public UndoActivity(MoveCommand command)
		{
			super(command.view());
			fCommand = command;
			setUndoable(true);
			setRedoable(true);
		}

		public boolean undo()
		{
			// Example: a command built with dx 1 and dy 0 moves the figures by -1, 0 here.
			moveBy(getAffectedFigures(), -fCommand.fDx, -fCommand.fDy);
			getDrawingView().checkDamage();
			return true;
		}

		public boolean redo()
		{
			moveBy(getAffectedFigures(), fCommand.fDx, fCommand.fDy);
			getDrawingView().checkDamage();
			return true;
		}
	}
}
