package com.dorratra.ui.swing;

import com.dorratra.util.IStateSaver;

import java.util.Map;

import javax.swing.JRadioButton;

/**
 * A radio button that saves whether it is chosen with the window state. Buttons that share a
 * prefix are told apart by an extra prefix.
 */
public class ExtendedJRadioButton
	extends JRadioButton
	implements IStateSaver
{
	private static final long serialVersionUID = 1616815458946447913L;

	private static final String kSelectedStateKey = "Selected";

	private String fExtraPrefix = "";

	public ExtendedJRadioButton(String text)
	{
		super(text);
	}

	/**
	 * @param extraPrefix added to the key prefix the state is saved under
	 */
	public void setExtraPrefix(String extraPrefix)
	{
		fExtraPrefix = extraPrefix == null ? "" : extraPrefix;
	}

	public void IStateSaver_saveState(Map stateContainer, String keyPrefix)
	{
		stateContainer.put(keyPrefix + fExtraPrefix + kSelectedStateKey, Boolean.toString(isSelected()));
	}

	public void IStateSaver_restoreState(Map stateContainer, String keyPrefix)
	{
		Object selected = stateContainer.get(keyPrefix + fExtraPrefix + kSelectedStateKey);
		if (selected instanceof String)
		{
			setSelected(Boolean.parseBoolean((String) selected));
		}
	}
}
