package com.dorratra.ui.swing;

/**
 * Told when a monitored component's state turns dirty or clean.
 */
public interface IDirtyStateListener
{
	public void IDirtyStateListener_dirtyStateChanged();
}
