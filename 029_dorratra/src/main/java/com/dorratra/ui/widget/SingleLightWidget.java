package com.dorratra.ui.widget;

import com.dorratra.ui.KWilyUserInterfaceConstants;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * An alert light with one lamp in the color of the state. Besides alert states it can be set to a
 * plain color (red, yellow, green, gray), e.g. for a heuristic's state.
 */
public class SingleLightWidget extends ATrafficLightWidget
{
	private Color fFixedColor;

	private boolean fDrawCentered = false;

	public SingleLightWidget()
	{
		super();
	}

	public SingleLightWidget(IAlertState alertState)
	{
		super(alertState);
	}

	/**
	 * @param drawCentered whether the lamp is centered in the size it is drawn into (else it sits at
	 *        the upper left)
	 */
	public void setDrawCentered(boolean drawCentered)
	{
		fDrawCentered = drawCentered;
	}

	public void setAlertState(IAlertState alertState)
	{
		fFixedColor = null;
		super.setAlertState(alertState);
	}

	public void setHole()
	{
		fFixedColor = null;
		super.setHole();
	}

	public void setRed()
	{
		setFixedColor(KWilyUserInterfaceConstants.kSharedDangerThresholdColor);
	}

	public void setYellow()
	{
		setFixedColor(KWilyUserInterfaceConstants.kSharedWarningThresholdColor);
	}

	public void setGreen()
	{
		setFixedColor(KWilyUserInterfaceConstants.kSharedUnderThresholdColor);
	}

	public void setGray()
	{
		setFixedColor(KWilyUserInterfaceConstants.kSharedNeutralColor);
	}

	private void setFixedColor(Color color)
	{
		super.setHole();
		fFixedColor = color;
	}

	/**
	 * @return the light's state as a widget color code: 457 red (danger), 458 yellow (caution),
	 *         459 green (normal), 461 gray (no data or no alert level)
	 */
	public int getState()
	{
		Color color = fFixedColor;
		if (color == null)
		{
			IAlertState alertState = getAlertState();
			int level = (alertState == null || isHole()) ? 0 : alertState.getState();
			return level == 3 ? 457 : level == 2 ? 458 : level == 1 ? 459 : 461;
		}
		return color.equals(KWilyUserInterfaceConstants.kSharedDangerThresholdColor) ? 457
				: color.equals(KWilyUserInterfaceConstants.kSharedWarningThresholdColor) ? 458
				: color.equals(KWilyUserInterfaceConstants.kSharedUnderThresholdColor) ? 459 : 461;
	}

	protected Color getStateColor()
	{
		return (fFixedColor != null) ? fFixedColor : super.getStateColor();
	}

	public void draw(Graphics g, Dimension size)
	{
		int diameter = Math.max(Math.min(size.width, size.height) - 2, 1);
		int x = fDrawCentered ? (size.width - diameter) / 2 : 0;
		int y = fDrawCentered ? (size.height - diameter) / 2 : 0;
		TrafficLampRendererFactory.getTrafficLampRendererProducer().paintLamp(g, x, y, diameter, getStateColor());
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(20, 20);
	}
}
