package com.dorratra.ui.swing;

import java.awt.Dimension;

import javax.swing.JButton;

/**
 * A button that layouts never shrink below the size its text needs.
 */
public class MinimumSizeButton
	extends JButton
{
	private static final long serialVersionUID = 3938478880913452961L;

	public MinimumSizeButton(String text)
	{
		super(text);
	}

	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}
}
