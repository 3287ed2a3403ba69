/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

import java.io.Serializable;

/**
 * What a mouse drag with the given modifiers (InputEvent masks) does on a chart: 1 zooms to the
 * range dragged, 2 moves (translates) the range.
 */
public class EventTrigger implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final int NONE = 0;

	public static final int ZOOM = 1;

	public static final int TRANSLATE = 2;

	private final int fModifiers;

	private final int fAction;

	public EventTrigger(int modifiers, int action)
	{
		fModifiers = modifiers;
		fAction = action;
	}

	public int getModifiers()
	{
		return fModifiers;
	}

	public int getAction()
	{
		return fAction;
	}
}
