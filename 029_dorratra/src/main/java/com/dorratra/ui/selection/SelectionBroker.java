package com.dorratra.ui.selection;

import com.dorratra.ui.action.AExtendedActionWrapper;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a window's current selection and tells its listeners when it changes. The selection is made
 * of what each part of the window (tree, drawing view ...) contributes: a part replaces its own
 * contribution and leaves the others'. A change any listener vetoes does not happen, and its
 * initiator is told. While an action made by {@link #makeForceQueueSelectionChangesAction} runs,
 * the listeners are told of the changes only once it ends.
 */
public class SelectionBroker
{
	private final List<ISelectionChangeListener> fListeners = new ArrayList<ISelectionChangeListener>();

	/**
	 * The selectables each source contributes, in the order the sources first contributed.
	 */
	private final Map<Object, List<ASelectable>> fContributions = new LinkedHashMap<Object, List<ASelectable>>();

	private Selection fCurrentSelection = SelectionFactory.getEmptySelection();

	private int fQueueDepth;

	/**
	 * The selection before the first change queued, and the source of the last one.
	 */
	private Selection fQueuedPreviousSelection;
	private Object fQueuedSource;

	public SelectionBroker()
	{
	}

	public synchronized void addSelectionChangeListener(ISelectionChangeListener listener)
	{
		if (!fListeners.contains(listener))
		{
			fListeners.add(listener);
		}
	}

	public synchronized void removeSelectionChangeListener(ISelectionChangeListener listener)
	{
		fListeners.remove(listener);
	}

	public synchronized Selection getCurrentSelection()
	{
		return fCurrentSelection;
	}

	/**
	 * Makes the new selection the whole current one, unless a listener vetoes it.
	 *
	 * @param source the component that changes the selection
	 * @param previousSelection the selection the source showed before
	 * @return whether the selection changed
	 */
	public boolean overwriteCurrentSelection(Object source, Selection previousSelection, Selection newSelection,
		ISelectionChangeInitiator initiator)
	{
		Map<Object, List<ASelectable>> contributions = new LinkedHashMap<Object, List<ASelectable>>();
		contributions.put(source, topLevel(newSelection));
		return change(source, contributions, initiator);
	}

	/**
	 * Puts the source's selectables into the current selection.
	 *
	 * @param replaceSourceSelectables whether they replace what the source contributed before, else
	 *            they are added to it
	 * @return whether the selection changed
	 */
	public boolean mergeWithCurrentSelection(Object source, Selection selection, boolean replaceSourceSelectables,
		ISelectionChangeInitiator initiator)
	{
		Map<Object, List<ASelectable>> contributions;
		synchronized (this)
		{
			contributions = new LinkedHashMap<Object, List<ASelectable>>(fContributions);
		}
		List<ASelectable> selectables = new ArrayList<ASelectable>();
		if (!replaceSourceSelectables && contributions.containsKey(source))
		{
			selectables.addAll(contributions.get(source));
		}
		selectables.addAll(topLevel(selection));
		contributions.put(source, selectables);
		return change(source, contributions, initiator);
	}

	/**
	 * Replaces the selectables of the old selection, wherever they are in the current one, with the
	 * new selection's, which the source contributes.
	 *
	 * @return whether the selection changed
	 */
	public boolean replaceInCurrentSelection(Object source, Selection oldSelection, Selection newSelection,
		ISelectionChangeInitiator initiator)
	{
		Map<Object, List<ASelectable>> contributions = new LinkedHashMap<Object, List<ASelectable>>();
		List<ASelectable> old = topLevel(oldSelection);
		synchronized (this)
		{
			for (Map.Entry<Object, List<ASelectable>> entry : fContributions.entrySet())
			{
				List<ASelectable> kept = new ArrayList<ASelectable>(entry.getValue());
				kept.removeAll(old);
				contributions.put(entry.getKey(), kept);
			}
		}
		List<ASelectable> selectables = new ArrayList<ASelectable>(contributions.containsKey(source) ? contributions
			.get(source) : new ArrayList<ASelectable>());
		selectables.addAll(topLevel(newSelection));
		contributions.put(source, selectables);
		return change(source, contributions, initiator);
	}

	/**
	 * Empties the current selection.
	 */
	public void clearCurrentSelection(Object source)
	{
		change(source, new LinkedHashMap<Object, List<ASelectable>>(), StubSelectionChangeInitiator
			.getStubSelectionChangeInitiator());
	}

	/**
	 * @return the action wrapped so that the listeners hear of the selection changes it causes only
	 *         once it has run
	 */
	public IExtendedAction makeForceQueueSelectionChangesAction(IExtendedAction action)
	{
		return new ForceQueueSelectionChangesAction(action);
	}

	private static List<ASelectable> topLevel(Selection selection)
	{
		return selection == null ? new ArrayList<ASelectable>() : selection.getTopLevelSelectables();
	}

	private boolean change(Object source, Map<Object, List<ASelectable>> contributions, ISelectionChangeInitiator initiator)
	{
		List<ASelectable> all = new ArrayList<ASelectable>();
		for (List<ASelectable> selectables : contributions.values())
		{
			all.addAll(selectables);
		}
		Selection selection = new Selection(all);
		List<ISelectionChangeListener> listeners;
		synchronized (this)
		{
			listeners = new ArrayList<ISelectionChangeListener>(fListeners);
		}
		for (ISelectionChangeListener listener : listeners)
		{
			if (listener.ISelectionChangeListener_vetoSelectionChange(selection))
			{
				if (initiator != null)
				{
					initiator.ISelectionChangeInitiator_selectionChangeVetoed();
				}
				return false;
			}
		}
		Selection previous;
		synchronized (this)
		{
			previous = fCurrentSelection;
			fContributions.clear();
			fContributions.putAll(contributions);
			fCurrentSelection = selection;
			if (fQueueDepth > 0)
			{
				if (fQueuedSource == null)
				{
					fQueuedPreviousSelection = previous;
				}
				fQueuedSource = source;
				return true;
			}
		}
		fireSelectionChanged(listeners, new SelectionChangedEvent(source, previous, selection));
		return true;
	}

	private static void fireSelectionChanged(List<ISelectionChangeListener> listeners, SelectionChangedEvent event)
	{
		for (ISelectionChangeListener listener : listeners)
		{
			listener.ISelectionChangeListener_selectionChanged(event);
		}
	}

	private void startQueueing()
	{
		synchronized (this)
		{
			fQueueDepth++;
		}
	}

	private void stopQueueing()
	{
		SelectionChangedEvent event = null;
		List<ISelectionChangeListener> listeners;
		synchronized (this)
		{
			fQueueDepth--;
			if (fQueueDepth > 0 || fQueuedSource == null)
			{
				return;
			}
			event = new SelectionChangedEvent(fQueuedSource, fQueuedPreviousSelection, fCurrentSelection);
			fQueuedSource = null;
			fQueuedPreviousSelection = null;
			listeners = new ArrayList<ISelectionChangeListener>(fListeners);
		}
		fireSelectionChanged(listeners, event);
	}

	private class ForceQueueSelectionChangesAction
		extends AExtendedActionWrapper<Object, Object>
	{
		private static final long serialVersionUID = -1061117519734303117L;

		ForceQueueSelectionChangesAction(IExtendedAction action)
		{
			super(action);
			setSyncNameAndIcon(true);
		}

		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
		{
			startQueueing();
			try
			{
				super.doTriggerAction(actionEvent);
			}
			finally
			{
				stopQueueing();
			}
		}

		protected void doUndoAction() throws ExtendedActionException
		{
			startQueueing();
			try
			{
				super.doUndoAction();
			}
			finally
			{
				stopQueueing();
			}
		}

		protected void doRedoAction() throws ExtendedActionException
		{
			startQueueing();
			try
			{
				super.doRedoAction();
			}
			finally
			{
				stopQueueing();
			}
		}
	}
}
