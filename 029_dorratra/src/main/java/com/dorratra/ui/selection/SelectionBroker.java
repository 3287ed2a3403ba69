package com.dorratra.ui.selection;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a window's current selection and tells its listeners when it changes. A change any
 * listener vetoes does not happen, and its initiator is told.
 */
public class SelectionBroker
{
	private final List<ISelectionChangeListener> fListeners = new ArrayList<ISelectionChangeListener>();

	private Selection fCurrentSelection = SelectionFactory.getEmptySelection();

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
	 * Makes the new selection the current one, unless a listener vetoes it.
	 *
	 * @param source the component that changes the selection
	 * @param previousSelection the selection the source showed before
	 * @return whether the selection changed
	 */
	public boolean overwriteCurrentSelection(Object source, Selection previousSelection, Selection newSelection,
		ISelectionChangeInitiator initiator)
	{
		List<ISelectionChangeListener> listeners;
		synchronized (this)
		{
			listeners = new ArrayList<ISelectionChangeListener>(fListeners);
		}
		Selection selection = newSelection != null ? newSelection : SelectionFactory.getEmptySelection();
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
		synchronized (this)
		{
			fCurrentSelection = selection;
		}
		SelectionChangedEvent event = new SelectionChangedEvent(source, previousSelection, selection);
		for (ISelectionChangeListener listener : listeners)
		{
			listener.ISelectionChangeListener_selectionChanged(event);
		}
		return true;
	}

	/**
	 * Empties the current selection.
	 */
	public void clearCurrentSelection(Object source)
	{
		overwriteCurrentSelection(source, getCurrentSelection(), SelectionFactory.getEmptySelection(),
			StubSelectionChangeInitiator.getStubSelectionChangeInitiator());
	}
}
