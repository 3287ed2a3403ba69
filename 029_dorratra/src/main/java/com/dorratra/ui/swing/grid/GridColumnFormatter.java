package com.dorratra.ui.swing.grid;

/**
 * Turns the values of a grid column into what the grid shows.
 */
public abstract class GridColumnFormatter
{
	/**
	 * @return what the grid shows for the value
	 */
	public abstract Object format(Object value);
}
