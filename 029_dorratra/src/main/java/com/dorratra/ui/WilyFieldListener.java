package com.dorratra.ui;

/**
 * Told when the value of a field changes.
 */
public interface WilyFieldListener
{
	public void fieldChanged();
}
