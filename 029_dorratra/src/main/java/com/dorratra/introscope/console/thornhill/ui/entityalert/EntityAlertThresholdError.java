package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.introscope.console.thornhill.ui.alert.Messages;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertLevelType;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.EntityAlertMetricCategory;

/**
 * Specifies an error that can be generated during a threshold value configuration.
 */
public class EntityAlertThresholdError extends AlertThresholdError
{
	EntityAlertMetricCategory fMetricCategory;
	
	/**
	 * Constructor.
	 */
	public EntityAlertThresholdError()
	{
		// Leaves the category null, so any message built from this error is formatted with a null
		// category.
		fMetricCategory = null;
	}
	
	/**
	 * Constructor.
	 */
	public EntityAlertThresholdError(AlertThresholdErrorType errorType, AlertLevelType alertLevelType, EntityAlertMetricCategory metricCategory)
	{
		super(errorType, alertLevelType);
		fMetricCategory = metricCategory;
	}

	/**
	 * Returns the metric category.
	 * @return The metric category.
	 */
	public EntityAlertMetricCategory getMetricCategory()
	{
		return fMetricCategory;
	}

	/**
	 * Sets the metric category.
	 * @param metricCategory The metric category.
	 */
	public void setMetricCategory(EntityAlertMetricCategory metricCategory)
	{
		fMetricCategory = metricCategory;
	}

	/**
	 * Returns an error message appropriate to the error type and parameters.
	 * @return an error message appropriate to the error type and parameters.
	 */
	@Override
	public String getErrorMessage()
	{
		// A null fErrorType makes this switch throw NullPointerException.
		switch (fErrorType)
		{
		case ERROR_MISSINGVALUE:
			return Messages.getString("EntityAlertThresholdError.MissingValue", fMetricCategory, fAlertLevelType);
		case ERROR_MISSINGVALUES:
			return Messages.getString("EntityAlertThresholdError.MissingValues", fMetricCategory);
		case ERROR_VALUETOOHIGH:
			// Passes both the level and fAlertLevelType.other(), so fAlertLevelType must be
			// non-null for this type.
			return Messages.getString("EntityAlertThresholdError.ValueTooHigh", fMetricCategory, fAlertLevelType, fAlertLevelType.other());
		case ERROR_RANGE:
			return Messages.getString("EntityAlertThresholdError.Range", fMetricCategory, fAlertLevelType);
		case ERROR_VALUESNOTEQUAL:
			return Messages.getString("EntityAlertThresholdError.NotEqualValues", fMetricCategory);
		}
		
		// Any error type without a case above yields an empty message.
		return "";
	}
}
