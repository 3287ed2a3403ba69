/*
 * Keeps two newest-first lists. addExtendedAction triggers an action if needed and pushes it onto
 * the undo list; undo moves the front action to the redo list, and redo moves it back. Each change
 * to the lists ends in syncActions, which names and enables the Undo and Redo Swing actions after
 * the front entry of each list. The monitor tears down each action it drops: one past the depth
 * limit, redo entries cleared by new work, every entry on clearHistory, and actions that fail or
 * cannot be undone. The public methods that touch the lists are synchronized on the monitor.
 */
package com.dorratra.ui.action;

import com.dorratra.util.text.IStringLocalizer;

import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Keeps the history of undoable actions for a window, and offers the Undo and Redo commands that
 * step through it. Actions that fall out of the history are torn down.
 */
public class ExtendedActionMonitor
{
	/**
	 * How many actions can be undone.
	 */
	public static final int kMaximumHistoryDepth = 50;

	private final IStringLocalizer fLocalizer;

	private final LinkedList<IExtendedAction> fUndoStack = new LinkedList<IExtendedAction>();
	private final LinkedList<IExtendedAction> fRedoStack = new LinkedList<IExtendedAction>();

	private final UndoAction fUndoAction;
	private final RedoAction fRedoAction;

	public ExtendedActionMonitor(IStringLocalizer localizer)
	{
		fLocalizer = localizer;
		fUndoAction = new UndoAction();
		fRedoAction = new RedoAction();
		syncActions();
	}

	/**
	 * Records the action; an action not yet done is triggered first. Doing an action clears the
	 * redo history.
	 */
	public synchronized void addExtendedAction(IExtendedAction action)
	{
		// Only an AExtendedAction can report that it was already triggered; any other
		// implementation is triggered here with a null event.
		if (!(action instanceof AExtendedAction) || !((AExtendedAction<?, ?>) action).isTriggered())
		{
			try
			{
				action.IExtendedAction_triggerAction(null);
			}
			catch (ExtendedActionException e)
			{
				// A failed trigger is not recorded: the action is torn down and the lists and
				// command names stay unchanged.
				System.err.println("Action " + action.IExtendedAction_getName() + " failed: " + e.getMessage());
				action.IExtendedAction_tearDown();
				return;
			}
		}
		// An action that cannot be undone is not kept, and it is torn down at once because the
		// monitor owns what it is handed.
		if (!action.IExtendedAction_isUndoable())
		{
			action.IExtendedAction_tearDown();
			return;
		}
		// New work makes the redo entries unreachable, so they are torn down before the push.
		clear(fRedoStack);
		fUndoStack.addFirst(action);
		// With the limit of 50, adding a 51st entry removes the oldest one from the tail and tears
		// it down.
		while (fUndoStack.size() > kMaximumHistoryDepth)
		{
			fUndoStack.removeLast().IExtendedAction_tearDown();
		}
		syncActions();
	}

	public Action getUndoAction()
	{
		return fUndoAction;
	}

	public Action getRedoAction()
	{
		return fRedoAction;
	}

	public synchronized boolean canUndo()
	{
		return !fUndoStack.isEmpty();
	}

	public synchronized boolean canRedo()
	{
		return !fRedoStack.isEmpty();
	}

	public synchronized void undo() throws ExtendedActionException
	{
		if (fUndoStack.isEmpty())
		{
			return;
		}
		IExtendedAction action = fUndoStack.removeFirst();
		try
		{
			// The action is pushed onto redo only if its undo returns normally. If undo throws,
			// the action is already off the undo list and stays out of both lists, while finally
			// still refreshes the commands.
			action.IExtendedAction_undoAction();
			fRedoStack.addFirst(action);
		}
		finally
		{
			syncActions();
		}
	}

	public synchronized void redo() throws ExtendedActionException
	{
		if (fRedoStack.isEmpty())
		{
			return;
		}
		IExtendedAction action = fRedoStack.removeFirst();
		try
		{
			// Same as undo, in mirror: a redo that throws leaves the action in neither list.
			action.IExtendedAction_redoAction();
			fUndoStack.addFirst(action);
		}
		finally
		{
			syncActions();
		}
	}

	/**
	 * Forgets the whole history.
	 */
	public synchronized void clearHistory()
	{
		clear(fUndoStack);
		clear(fRedoStack);
		syncActions();
	}

	private static void clear(LinkedList<IExtendedAction> stack)
	{
		while (!stack.isEmpty())
		{
			stack.removeFirst().IExtendedAction_tearDown();
		}
	}

	private void syncActions()
	{
		String undo = fLocalizer.IStringLocalizer_getLocalizedString("Undo");
		String redo = fLocalizer.IStringLocalizer_getLocalizedString("Redo");
		// For example, with a front action named Paste the command reads "Undo Paste"; with an
		// empty list it reads just the localized "Undo" and is disabled.
		fUndoAction.putValue(Action.NAME, fUndoStack.isEmpty() ? undo : undo + " " + fUndoStack.getFirst().IExtendedAction_getName());
		fUndoAction.setEnabled(!fUndoStack.isEmpty());
		fRedoAction.putValue(Action.NAME, fRedoStack.isEmpty() ? redo : redo + " " + fRedoStack.getFirst().IExtendedAction_getName());
		fRedoAction.setEnabled(!fRedoStack.isEmpty());
	}

	private class UndoAction
		extends AbstractAction
	{
		private static final long serialVersionUID = 2045139838620734185L;

		public void actionPerformed(ActionEvent event)
		{
			try
			{
				undo();
			}
			catch (ExtendedActionException e)
			{
				// actionPerformed cannot throw a checked exception, so the failure is printed;
				// undo's finally has already refreshed the commands.
				System.err.println("Undo failed: " + e.getMessage());
			}
		}
	}

	private class RedoAction
		extends AbstractAction
	{
		private static final long serialVersionUID = -6036779406962372807L;

		public void actionPerformed(ActionEvent event)
		{
			try
			{
				redo();
			}
			catch (ExtendedActionException e)
			{
				System.err.println("Redo failed: " + e.getMessage());
			}
		}
	}
}
