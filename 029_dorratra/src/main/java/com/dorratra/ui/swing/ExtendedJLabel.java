/*
 * A JLabel subclass whose constructors pass their arguments unchanged to the matching JLabel
 * constructors, adding no behavior.
 */
package com.dorratra.ui.swing;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * The label of the user interface.
 */
public class ExtendedJLabel
	extends JLabel
{
	private static final long serialVersionUID = 5049281553434587853L;

	public ExtendedJLabel()
	{
		super();
	}

	public ExtendedJLabel(String text)
	{
		super(text);
	}

	public ExtendedJLabel(String text, int horizontalAlignment)
	{
		super(text, horizontalAlignment);
	}

	public ExtendedJLabel(String text, Icon icon, int horizontalAlignment)
	{
		super(text, icon, horizontalAlignment);
	}
}
