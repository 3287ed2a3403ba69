package com.dorratra.ui.swing;

/**
 * Something shown in a list or combo box by the text it gives, rather than by its toString.
 */
public interface IPrettyLabel
{
	public String getText();
}
