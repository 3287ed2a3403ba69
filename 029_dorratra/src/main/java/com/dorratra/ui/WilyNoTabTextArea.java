package com.dorratra.ui;

import java.awt.KeyboardFocusManager;

import javax.swing.JTextArea;

/**
 * A text area in which Tab and Shift-Tab move the focus instead of typing a tab.
 */
public class WilyNoTabTextArea
	extends JTextArea
{
	private static final long serialVersionUID = -6102640470497466862L;

	public WilyNoTabTextArea(int rows, int columns)
	{
		super(rows, columns);
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
	}
}
