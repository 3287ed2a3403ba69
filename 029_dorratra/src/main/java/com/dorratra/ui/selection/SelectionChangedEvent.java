package com.dorratra.ui.selection;

import java.util.EventObject;

/**
 * A change of the current selection; the source is the component that changed it.
 */
public class SelectionChangedEvent
	extends EventObject
{
	private static final long serialVersionUID = -3006713216016367612L;

	private final transient Selection fPreviousSelection;

	private final transient Selection fCurrentSelection;

	public SelectionChangedEvent(Object source, Selection previousSelection, Selection currentSelection)
	{
		super(source);
		fPreviousSelection = previousSelection;
		fCurrentSelection = currentSelection;
	}

	public Selection getPreviousSelection()
	{
		return fPreviousSelection;
	}

	public Selection getCurrentSelection()
	{
		return fCurrentSelection;
	}
}
