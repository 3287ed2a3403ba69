package com.dorratra.ui.jhotdraw;

/**
 * Told when the figures of an {@link ExtendedStandardDrawing} are added, removed or changed.
 */
public interface IDrawingAlteredListener
{
	public void IDrawingAlteredListener_drawingAltered();
}
