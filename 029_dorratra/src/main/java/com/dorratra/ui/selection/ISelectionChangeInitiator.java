package com.dorratra.ui.selection;

/**
 * The party that asked for a selection change; it is told when a listener vetoed it, so that it
 * can restore what it shows.
 */
public interface ISelectionChangeInitiator
{
	public void ISelectionChangeInitiator_selectionChangeVetoed();
}
