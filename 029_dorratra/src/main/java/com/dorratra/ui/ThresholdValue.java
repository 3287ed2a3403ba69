package com.dorratra.ui;

/**
 * The caution and danger thresholds of an alert as a viewer draws them: the values, how a metric
 * value is compared with them, their sensitivities, the metric they belong to and whether the alert
 * is in scheduled downtime. A threshold without caution has only a danger value. An equality
 * comparison (equal, not equal) is a range comparison: a viewer draws a low and a high line for
 * each threshold.
 */
public class ThresholdValue
{
	public enum ComparisonType
	{
		GREATER_THAN, LESS_THAN, EQUAL, NOT_EQUAL
	}

	public enum SensitivityType
	{
		LOW, MEDIUM, HIGH, CUSTOM
	}

	private final boolean fHasCaution;

	private final double fCautionValue;

	private final double fDangerValue;

	private final ComparisonType fComparisonType;

	private final SensitivityType fCautionSensitivity;

	private final SensitivityType fDangerSensitivity;

	private final String fMetricName;

	private final Boolean fInScheduledDowntime;

	public ThresholdValue(double dangerValue, ComparisonType comparisonType)
	{
		this(false, 0.0d, dangerValue, comparisonType, null, null, null, Boolean.FALSE);
	}

	public ThresholdValue(double cautionValue, double dangerValue, ComparisonType comparisonType)
	{
		this(true, cautionValue, dangerValue, comparisonType, null, null, null, Boolean.FALSE);
	}

	public ThresholdValue(double cautionValue, double dangerValue, ComparisonType comparisonType,
		SensitivityType cautionSensitivity, SensitivityType dangerSensitivity, String metricName,
		Boolean inScheduledDowntime)
	{
		this(true, cautionValue, dangerValue, comparisonType, cautionSensitivity, dangerSensitivity, metricName,
			inScheduledDowntime);
	}

	private ThresholdValue(boolean hasCaution, double cautionValue, double dangerValue,
		ComparisonType comparisonType, SensitivityType cautionSensitivity, SensitivityType dangerSensitivity,
		String metricName, Boolean inScheduledDowntime)
	{
		fHasCaution = hasCaution;
		fCautionValue = cautionValue;
		fDangerValue = dangerValue;
		fComparisonType = comparisonType;
		fCautionSensitivity = cautionSensitivity;
		fDangerSensitivity = dangerSensitivity;
		fMetricName = metricName;
		fInScheduledDowntime = inScheduledDowntime;
	}

	public boolean hasCaution()
	{
		return fHasCaution;
	}

	/**
	 * Every threshold has a danger value.
	 */
	public boolean hasDanger()
	{
		return true;
	}

	public double getCautionValue()
	{
		return fCautionValue;
	}

	public double getDangerValue()
	{
		return fDangerValue;
	}

	public double getCautionValueMin()
	{
		return fCautionValue;
	}

	public double getCautionValueMax()
	{
		return fCautionValue;
	}

	public double getDangerValueMin()
	{
		return fDangerValue;
	}

	public double getDangerValueMax()
	{
		return fDangerValue;
	}

	public ComparisonType getComparatorType()
	{
		return fComparisonType;
	}

	public boolean isRangeComparison()
	{
		return (fComparisonType == ComparisonType.EQUAL) || (fComparisonType == ComparisonType.NOT_EQUAL);
	}

	/**
	 * @return whether the value crosses the danger value (as the comparison says)
	 */
	public boolean isDanger(double value)
	{
		return hasDanger() && crosses(value, fDangerValue);
	}

	/**
	 * @return whether the value crosses the caution value (as the comparison says); false without
	 *         caution
	 */
	public boolean isCaution(double value)
	{
		return hasCaution() && crosses(value, fCautionValue);
	}

	private boolean crosses(double value, double thresholdValue)
	{
		if (fComparisonType == null)
		{
			return false;
		}
		switch (fComparisonType)
		{
			case GREATER_THAN:
				return value > thresholdValue;
			case LESS_THAN:
				return value < thresholdValue;
			case EQUAL:
				return value == thresholdValue;
			case NOT_EQUAL:
				return value != thresholdValue;
			default:
				return false;
		}
	}

	public SensitivityType getCautionSensitivity()
	{
		return fCautionSensitivity;
	}

	public SensitivityType getDangerSensitivity()
	{
		return fDangerSensitivity;
	}

	public String getMetricName()
	{
		return fMetricName;
	}

	/**
	 * @return whether the alert is in scheduled downtime; null when not known
	 */
	public Boolean getInScheduledDowntime()
	{
		return fInScheduledDowntime;
	}

	public boolean equals(Object other)
	{
		if (!(other instanceof ThresholdValue))
		{
			return false;
		}
		ThresholdValue that = (ThresholdValue)other;
		return (fHasCaution == that.fHasCaution) && (Double.compare(fCautionValue, that.fCautionValue) == 0)
			&& (Double.compare(fDangerValue, that.fDangerValue) == 0) && (fComparisonType == that.fComparisonType)
			&& (fCautionSensitivity == that.fCautionSensitivity) && (fDangerSensitivity == that.fDangerSensitivity)
			&& java.util.Objects.equals(fMetricName, that.fMetricName)
			&& java.util.Objects.equals(fInScheduledDowntime, that.fInScheduledDowntime);
	}

	public int hashCode()
	{
		return java.util.Objects.hash(fHasCaution, fCautionValue, fDangerValue, fComparisonType, fCautionSensitivity,
			fDangerSensitivity, fMetricName, fInScheduledDowntime);
	}

	public String toString()
	{
		return "ThresholdValue[" + fComparisonType + (fHasCaution ? ", caution " + fCautionValue : "") + ", danger "
			+ fDangerValue + "]";
	}
}
