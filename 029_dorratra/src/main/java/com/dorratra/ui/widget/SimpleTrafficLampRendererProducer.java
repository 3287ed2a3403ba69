package com.dorratra.ui.widget;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Paints the lamps of alert lights as flat discs with an outline (the simple alert lights).
 */
public class SimpleTrafficLampRendererProducer
{
	public SimpleTrafficLampRendererProducer()
	{
	}

	/**
	 * Paints one lamp in the square of the given diameter at (x, y).
	 */
	public void paintLamp(Graphics g, int x, int y, int diameter, Color color)
	{
		g.setColor(color);
		g.fillOval(x, y, diameter, diameter);
		g.setColor(Color.darkGray);
		g.drawOval(x, y, diameter, diameter);
	}
}
