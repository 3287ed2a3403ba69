package com.dorratra.ui.widget;

import com.dorratra.ui.KWilyUserInterfaceConstants;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * An alert light with three lamps, danger on top, caution in the middle, normal at the bottom: the
 * lamp of the state is lit, the others are dark; a blacked-out alert lights its lamp in the neutral
 * color, and a hole lights none.
 */
public class TrafficLightWidget extends ATrafficLightWidget
{
	private static final Color kDarkLampColor = KWilyUserInterfaceConstants.kSharedEmptyColor;

	public TrafficLightWidget()
	{
		super();
	}

	public TrafficLightWidget(IAlertState alertState)
	{
		super(alertState);
	}

	public void draw(Graphics g, Dimension size)
	{
		// three lamps stacked in the height, as wide as the width allows
		int diameter = Math.max(Math.min(size.width, size.height / 3) - 2, 1);
		int x = (size.width - diameter) / 2;
		int spacing = size.height / 3;
		IAlertState state = getAlertState();
		int lit = (state == null) ? 0 : state.getState();
		for (int lamp = 0; lamp < 3; lamp++)
		{
			// lamp 0 shows danger (3), lamp 1 caution (2), lamp 2 normal (1)
			int level = 3 - lamp;
			Color color = (level == lit) ? state.getColor() : kDarkLampColor;
			int y = (lamp * spacing) + ((spacing - diameter) / 2);
			TrafficLampRendererFactory.getTrafficLampRendererProducer().paintLamp(g, x, y, diameter, color);
		}
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(30, 90);
	}
}
