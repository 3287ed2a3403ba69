/*
 * A JPanel subclass whose constructors pass the layout manager, if given, straight to JPanel.
 */
package com.dorratra.ui.swing;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * The panel of the user interface.
 */
public class ExtendedJPanel
	extends JPanel
{
	private static final long serialVersionUID = -1739418860004786454L;

	public ExtendedJPanel()
	{
		super();
	}

	public ExtendedJPanel(LayoutManager layout)
	{
		super(layout);
	}
}
