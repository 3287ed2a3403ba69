package com.dorratra.ui;

import java.util.EventListener;

/**
 * Told when the value of a field changes.
 */
public interface WilyFieldListener
	extends EventListener
{
	public void fieldChanged();
}
