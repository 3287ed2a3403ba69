/*
 * A JTextArea that keeps the generic services it was built with; rows and columns, when given, go
 * unchanged to JTextArea to size the area.
 */
package com.dorratra.ui.swing;

import com.dorratra.ui.IGenericServices;

import javax.swing.JTextArea;

/**
 * The text area of the user interface.
 */
public class ExtendedJTextArea
	extends JTextArea
{
	private static final long serialVersionUID = 6690932713599390563L;

	private final IGenericServices fGenericServices;

	public ExtendedJTextArea(IGenericServices genericServices)
	{
		super();
		fGenericServices = genericServices;
	}

	public ExtendedJTextArea(IGenericServices genericServices, int rows, int columns)
	{
		super(rows, columns);
		fGenericServices = genericServices;
	}
}
