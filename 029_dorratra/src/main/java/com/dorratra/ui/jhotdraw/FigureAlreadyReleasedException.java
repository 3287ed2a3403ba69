package com.dorratra.ui.jhotdraw;

/**
 * Thrown when a figure is asked for something that it gave up when it was released (e.g. its
 * viewer component).
 */
public class FigureAlreadyReleasedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FigureAlreadyReleasedException()
	{
		super();
	}

	public FigureAlreadyReleasedException(String message)
	{
		super(message);
	}
}
