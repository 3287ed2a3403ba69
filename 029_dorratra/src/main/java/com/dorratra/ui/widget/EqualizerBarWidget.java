package com.dorratra.ui.widget;

import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.ThresholdValue;
import com.dorratra.util.Scale;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A vertical bar of stacked segments, lit from the bottom up to the current value on the scale, in
 * the color of the value's range.
 */
public class EqualizerBarWidget extends AContinuousValueDisplayWidget
{
	private static final int kSegmentHeight = 6;

	public EqualizerBarWidget(double holeValue, Scale scale, ThresholdValue thresholdValue)
	{
		super(holeValue, scale, thresholdValue);
	}

	public void draw(Graphics g, Dimension size)
	{
		int segments = Math.max(size.height / kSegmentHeight, 1);
		int lit = 0;
		double value = getCurrentValue();
		Scale scale = getScale();
		double width = scale.getMax() - scale.getMin();
		if ((value != getHoleValue()) && (width > 0))
		{
			double fraction = Math.max(0, Math.min(1, (value - scale.getMin()) / width));
			lit = (int)Math.round(fraction * segments);
		}
		for (int i = 0; i < segments; i++)
		{
			int y = size.height - ((i + 1) * kSegmentHeight);
			g.setColor((i < lit) ? getBarColor() : KWilyUserInterfaceConstants.kSharedEmptyColor);
			g.fillRect(1, y + 1, size.width - 2, kSegmentHeight - 2);
		}
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(20, 100);
	}
}
