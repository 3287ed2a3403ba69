/*
 * Stores whether the box is checked in a caller's state map, as the string true or false under the
 * key prefix plus Selected, and restores it from there.
 */
package com.dorratra.ui.swing;

import com.dorratra.util.IStateSaver;

import java.util.Map;

import javax.swing.JCheckBox;

/**
 * A check box that saves whether it is checked with the window state.
 */
public class ExtendedJCheckBox
	extends JCheckBox
	implements IStateSaver
{
	private static final long serialVersionUID = -4290470300290213913L;

	private static final String kSelectedStateKey = "Selected";

	public ExtendedJCheckBox()
	{
		super();
	}

	public ExtendedJCheckBox(String text)
	{
		super(text);
	}

	public void IStateSaver_saveState(Map stateContainer, String keyPrefix)
	{
		stateContainer.put(keyPrefix + kSelectedStateKey, Boolean.toString(isSelected()));
	}

	public void IStateSaver_restoreState(Map stateContainer, String keyPrefix)
	{
		Object selected = stateContainer.get(keyPrefix + kSelectedStateKey);
		// A missing key or a non-string value leaves the box as it is; any string other than true,
		// in any case, unchecks it.
		if (selected instanceof String)
		{
			setSelected(Boolean.parseBoolean((String) selected));
		}
	}
}
