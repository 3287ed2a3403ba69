package com.dorratra.ui.widget;

import java.awt.Color;
import java.util.Locale;

/**
 * The state an alert light shows: its level (1 normal, 2 caution, 3 danger, anything else not
 * reporting), whether the alert is blacked out, and the color and text of that state.
 */
public interface IAlertState
{
	public int getState();

	public boolean isBlackedOut();

	public Color getColor();

	public String getText(Locale locale);
}
