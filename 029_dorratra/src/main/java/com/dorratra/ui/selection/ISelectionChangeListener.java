package com.dorratra.ui.selection;

/**
 * Told of selection changes by a {@link SelectionBroker}, and asked first whether it lets a change
 * happen.
 */
public interface ISelectionChangeListener
{
	/**
	 * @return true to stop the selection from changing to the new one
	 */
	public boolean ISelectionChangeListener_vetoSelectionChange(Selection newSelection);

	public void ISelectionChangeListener_selectionChanged(SelectionChangedEvent event);
}
