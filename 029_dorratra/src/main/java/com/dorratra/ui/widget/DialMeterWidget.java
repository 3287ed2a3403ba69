/*
 * Draws a dial in several steps. draw fills and outlines a half disc centered on the bottom middle
 * of the given size. It then ticks the caution value (when present) and the danger value on the
 * rim. Last it draws a needle, unless the current value equals the hole value. angleOf turns
 * values into angles for both the ticks and the needle, so they share one mapping.
 */
package com.dorratra.ui.widget;

import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.ThresholdValue;
import com.dorratra.util.Scale;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * A half-circle dial from the scale's minimum (left) to its maximum (right), with the threshold
 * values marked on the rim and a needle at the current value in the color of the value's range.
 */
public class DialMeterWidget extends AContinuousValueDisplayWidget
{
	public DialMeterWidget(double holeValue, Scale scale, ThresholdValue thresholdValue)
	{
		super(holeValue, scale, thresholdValue);
	}

	public void draw(Graphics g, Dimension size)
	{
		// Works on a copy so that the hint and strokes set below never reach the caller's
		// Graphics. The copy is released in the finally block.
		Graphics2D g2 = (Graphics2D)g.create();
		try
		{
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// The half circle must fit in half the width and in the full height, with a 4 px
			// margin and a minimum of 2. For example, 120x90 gives min(60, 90) - 4 = 56.
			int radius = Math.max(Math.min(size.width / 2, size.height) - 4, 2);
			int cx = size.width / 2;
			int cy = size.height - 2;
			g2.setColor(KWilyUserInterfaceConstants.kSharedEmptyColor);
			// Arcs run counterclockwise from three o'clock through 180 degrees, so this fills the
			// upper half.
			g2.fillArc(cx - radius, cy - radius, 2 * radius, 2 * radius, 0, 180);
			g2.setColor(Color.darkGray);
			g2.drawArc(cx - radius, cy - radius, 2 * radius, 2 * radius, 0, 180);
			ThresholdValue threshold = getThresholdValue();
			if (threshold != null)
			{
				if (threshold.hasCaution())
				{
					drawMark(g2, cx, cy, radius, threshold.getCautionValue(), KWilyUserInterfaceConstants.kSharedWarningThresholdColor);
				}
				drawMark(g2, cx, cy, radius, threshold.getDangerValue(), KWilyUserInterfaceConstants.kSharedDangerThresholdColor);
			}
			// An exact match with the hole value means no data, and then no needle is drawn.
			if (getCurrentValue() != getHoleValue())
			{
				double angle = angleOf(getCurrentValue());
				g2.setColor(getBarColor());
				g2.setStroke(new BasicStroke(3f));
				// Screen y grows downward, so the sine is subtracted. The needle stops 3 px short
				// of the rim.
				g2.drawLine(cx, cy, cx + (int)(Math.cos(angle) * (radius - 3)), cy - (int)(Math.sin(angle) * (radius - 3)));
			}
		}
		finally
		{
			g2.dispose();
		}
	}

	private void drawMark(Graphics2D g2, int cx, int cy, int radius, double value, Color color)
	{
		double angle = angleOf(value);
		g2.setColor(color);
		g2.setStroke(new BasicStroke(2f));
		// Each tick runs from 6 px inside the rim out to the rim.
		g2.drawLine(cx + (int)(Math.cos(angle) * (radius - 6)), cy - (int)(Math.sin(angle) * (radius - 6)),
			cx + (int)(Math.cos(angle) * radius), cy - (int)(Math.sin(angle) * radius));
	}

	/**
	 * @return the angle of the value on the dial: pi at the minimum, 0 at the maximum
	 */
	private double angleOf(double value)
	{
		Scale scale = getScale();
		double width = scale.getMax() - scale.getMin();
		// The fraction is clamped to 0..1, and a zero or negative width puts every value at the
		// minimum. For example, on a 0..200 scale the value 50 gives 0.25, which maps to 0.75 pi,
		// up and to the left.
		double fraction = (width > 0) ? Math.max(0, Math.min(1, (value - scale.getMin()) / width)) : 0;
		return Math.PI * (1 - fraction);
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(120, 90);
	}
}
