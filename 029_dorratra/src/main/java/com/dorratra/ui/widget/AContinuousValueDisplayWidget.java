package com.dorratra.ui.widget;

import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.ThresholdValue;
import com.dorratra.util.Range;
import com.dorratra.util.Scale;

import java.awt.Color;
import java.awt.Dimension;

/**
 * A widget that shows one value on a scale (a dial, an equalizer bar, a bar): it holds the current
 * value (the hole value meaning "no data"), the scale, which grows and shrinks with the data, and
 * the alert threshold that colors the value (normal, caution, danger).
 */
public abstract class AContinuousValueDisplayWidget implements IWidget
{
	private final double fHoleValue;

	private Scale fScale;

	private final ThresholdValue fThresholdValue;

	private double fCurrentValue;

	protected AContinuousValueDisplayWidget(double holeValue, Scale scale, ThresholdValue thresholdValue)
	{
		fHoleValue = holeValue;
		fScale = scale;
		fThresholdValue = thresholdValue;
		fCurrentValue = holeValue;
	}

	public double getHoleValue()
	{
		return fHoleValue;
	}

	public double getCurrentValue()
	{
		return fCurrentValue;
	}

	public void setCurrentValue(double value)
	{
		fCurrentValue = value;
	}

	public Scale getScale()
	{
		return fScale;
	}

	public void setScale(Scale scale)
	{
		fScale = scale;
	}

	/**
	 * @return the alert threshold of the value, null when it has none
	 */
	public ThresholdValue getThresholdValue()
	{
		return fThresholdValue;
	}

	public void expandRange(double value)
	{
		fScale.expandScale(value);
	}

	public void collapseRange(Range range)
	{
		fScale.collapseScale(range);
	}

	/**
	 * @return the color of the current value (see {@link #getRangeStyles})
	 */
	public Color getBarColor()
	{
		return getRangeStyles(fThresholdValue, fCurrentValue).getRawStyleForValue(fCurrentValue).getColor();
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(100, 20);
	}

	/**
	 * @return the styles of the ranges the threshold divides the values into (normal, caution,
	 *         danger); without a threshold every value is normal
	 */
	public static RangeStyles getRangeStyles(ThresholdValue thresholdValue, double value)
	{
		return new RangeStyles(thresholdValue);
	}

	/**
	 * The styles of the value ranges of one threshold.
	 */
	public static final class RangeStyles
	{
		private static final RangeStyle kNormal = new RangeStyle(KWilyUserInterfaceConstants.kSharedUnderThresholdColor);

		private static final RangeStyle kCaution = new RangeStyle(KWilyUserInterfaceConstants.kSharedWarningThresholdColor);

		private static final RangeStyle kDanger = new RangeStyle(KWilyUserInterfaceConstants.kSharedDangerThresholdColor);

		private final ThresholdValue fThreshold;

		RangeStyles(ThresholdValue threshold)
		{
			fThreshold = threshold;
		}

		/**
		 * @return the style of the range the value falls in: danger when it crosses the danger value,
		 *         caution when it crosses the caution value, else normal
		 */
		public RangeStyle getRawStyleForValue(double value)
		{
			if (fThreshold == null)
			{
				return kNormal;
			}
			if (fThreshold.isDanger(value))
			{
				return kDanger;
			}
			if (fThreshold.isCaution(value))
			{
				return kCaution;
			}
			return kNormal;
		}
	}

	/**
	 * How values of one range are shown.
	 */
	public static final class RangeStyle
	{
		private final Color fColor;

		RangeStyle(Color color)
		{
			fColor = color;
		}

		public Color getColor()
		{
			return fColor;
		}
	}
}
