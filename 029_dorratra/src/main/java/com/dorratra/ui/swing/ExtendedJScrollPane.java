package com.dorratra.ui.swing;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * The scroll pane of the user interface.
 */
public class ExtendedJScrollPane
	extends JScrollPane
{
	private static final long serialVersionUID = 2823574417123264302L;

	public ExtendedJScrollPane()
	{
		super();
	}

	public ExtendedJScrollPane(Component view)
	{
		super(view);
	}

	public ExtendedJScrollPane(Component view, int verticalScrollBarPolicy, int horizontalScrollBarPolicy)
	{
		super(view, verticalScrollBarPolicy, horizontalScrollBarPolicy);
	}
}
