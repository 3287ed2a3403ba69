package com.dorratra.ui;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A label that wraps its text over several lines at word boundaries: a text area that looks like a
 * label and cannot be edited.
 */
public class WilyMultiLineLabel
	extends JTextArea
{
	private static final long serialVersionUID = 3300963598620935219L;

	public WilyMultiLineLabel()
	{
		this("");
	}

	public WilyMultiLineLabel(String text)
	{
		super(text);
		setEditable(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setOpaque(false);
		setFocusable(false);
		setBorder(null);
		setFont(UIManager.getFont("Label.font"));
		setForeground(UIManager.getColor("Label.foreground"));
		setDisabledTextColor(UIManager.getColor("Label.disabledForeground"));
	}
}
