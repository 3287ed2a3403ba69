package com.dorratra.ui.swing.table;

import java.awt.KeyboardFocusManager;

import javax.swing.JTable;

/**
 * A table that Tab and Shift-Tab leave, as they leave other components, instead of moving between
 * its cells.
 */
public class KeyboardAccessibleJTable
	extends JTable
{
	private static final long serialVersionUID = 1186513815099386218L;

	public KeyboardAccessibleJTable()
	{
		super();
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
	}
}
