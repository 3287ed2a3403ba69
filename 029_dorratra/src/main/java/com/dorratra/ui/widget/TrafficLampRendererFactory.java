package com.dorratra.ui.widget;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;

/**
 * Holds the painter of alert lamps that every light of the workstation uses: shaded lamps by
 * default, simple flat ones when the server asks for them.
 */
public class TrafficLampRendererFactory
{
	private static final SimpleTrafficLampRendererProducer kDefaultProducer = new ShadedTrafficLampRendererProducer();

	private static volatile SimpleTrafficLampRendererProducer sProducer = kDefaultProducer;

	private TrafficLampRendererFactory()
	{
	}

	public static void setTrafficLampRendererProducer(SimpleTrafficLampRendererProducer producer)
	{
		sProducer = (producer != null) ? producer : kDefaultProducer;
	}

	/**
	 * Goes back to the default (shaded) lamps.
	 */
	public static void resetTrafficLampRendererProducer()
	{
		sProducer = kDefaultProducer;
	}

	public static SimpleTrafficLampRendererProducer getTrafficLampRendererProducer()
	{
		return sProducer;
	}

	/**
	 * Lamps lit from the upper left, with an outline.
	 */
	private static final class ShadedTrafficLampRendererProducer extends SimpleTrafficLampRendererProducer
	{
		public void paintLamp(Graphics g, int x, int y, int diameter, Color color)
		{
			if (!(g instanceof Graphics2D) || (diameter < 4))
			{
				super.paintLamp(g, x, y, diameter, color);
				return;
			}
			Graphics2D g2 = (Graphics2D)g.create();
			try
			{
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				float radius = diameter / 2f;
				g2.setPaint(new RadialGradientPaint(x + (radius * 0.7f), y + (radius * 0.7f), radius * 1.3f,
					new float[] { 0f, 1f }, new Color[] { color.brighter(), color.darker() }));
				g2.fillOval(x, y, diameter, diameter);
				g2.setColor(Color.darkGray);
				g2.drawOval(x, y, diameter, diameter);
			}
			finally
			{
				g2.dispose();
			}
		}
	}
}
