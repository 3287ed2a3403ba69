package com.dorratra.ui.swing;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A tool bar button that the keyboard can reach: unlike the tool bar's own buttons it takes the
 * focus, and it shows only its icon.
 */
public class WilyFocusableToolbarButton
	extends JButton
{
	private static final long serialVersionUID = 7136693913766591286L;

	public WilyFocusableToolbarButton()
	{
		super();
		init();
	}

	public WilyFocusableToolbarButton(Action action)
	{
		super(action);
		init();
	}

	private void init()
	{
		setFocusable(true);
		setRequestFocusEnabled(true);
		setHideActionText(getIcon() != null);
	}
}
