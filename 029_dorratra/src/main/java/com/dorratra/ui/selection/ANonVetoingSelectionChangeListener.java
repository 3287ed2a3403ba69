package com.dorratra.ui.selection;

/**
 * A selection change listener that lets every change happen.
 */
public abstract class ANonVetoingSelectionChangeListener
	implements ISelectionChangeListener
{
	public boolean ISelectionChangeListener_vetoSelectionChange(Selection newSelection)
	{
		return false;
	}
}
