package com.dorratra.ui.widget;

import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.Messages;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Locale;

/**
 * An alert light: it shows an {@link IAlertState}, or a hole (no data) while it has none. How the
 * lamps are laid out is up to the subclass; they are painted by the workstation's lamp painter.
 */
public abstract class ATrafficLightWidget implements IWidget
{
	private IAlertState fAlertState;

	protected ATrafficLightWidget()
	{
	}

	protected ATrafficLightWidget(IAlertState alertState)
	{
		fAlertState = alertState;
	}

	public IAlertState getAlertState()
	{
		return fAlertState;
	}

	public void setAlertState(IAlertState alertState)
	{
		fAlertState = alertState;
	}

	/**
	 * Shows no state (no data yet).
	 */
	public void setHole()
	{
		fAlertState = null;
	}

	public boolean isHole()
	{
		return fAlertState == null;
	}

	/**
	 * @return the color of the state, or the empty color for a hole
	 */
	protected Color getStateColor()
	{
		return (fAlertState == null) ? KWilyUserInterfaceConstants.kSharedEmptyColor : fAlertState.getColor();
	}

	public String getToolTipText()
	{
		return getToolTipText(Locale.getDefault());
	}

	public String getToolTipText(Locale locale)
	{
		if (fAlertState == null)
		{
			return Messages.getString(locale, "ATrafficLightWidget.NoDataToolTip");
		}
		return fAlertState.getText(locale);
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(30, 30);
	}
}
