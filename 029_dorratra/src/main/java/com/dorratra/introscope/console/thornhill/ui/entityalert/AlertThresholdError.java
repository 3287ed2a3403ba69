/*
 * Holds the result of one threshold check: the kind of error and the alert level it concerns.
 * getErrorMessage turns these into a localized message keyed by the error kind. The default
 * constructor starts at ERROR_NONE with no level, which yields an empty message.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.introscope.console.thornhill.ui.alert.Messages;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertLevelType;

public class AlertThresholdError {
	public enum AlertThresholdErrorType { ERROR_NONE, ERROR_MISSINGVALUE, ERROR_MISSINGVALUES, ERROR_VALUETOOHIGH, ERROR_RANGE, ERROR_VALUESNOTEQUAL };

	protected AlertThresholdErrorType fErrorType;
	protected AlertLevelType fAlertLevelType;

	public AlertThresholdError() {
		fErrorType = AlertThresholdErrorType.ERROR_NONE;
		fAlertLevelType = null;
	}

	public AlertThresholdError(AlertThresholdErrorType errorType, AlertLevelType alertLevelType) {
		fErrorType = errorType;
		fAlertLevelType = alertLevelType;
	}

	public AlertThresholdErrorType getErrorType() {
		return fErrorType;
	}

	public void setErrorType(AlertThresholdErrorType errorType) {
		fErrorType = errorType;
	}

	public AlertLevelType getAlertLevelType() {
		return fAlertLevelType;
	}

	public void setAlertLevelType(AlertLevelType alertLevelType) {
		fAlertLevelType = alertLevelType;
	}

	public String getErrorMessage() {
		switch (fErrorType)
		{
		case ERROR_MISSINGVALUE:
			// The level is passed into the message so the text can name which threshold is
			// missing.
			return Messages.getString("AlertThresholdError.MissingValue", fAlertLevelType);			 //$NON-NLS-1$
		case ERROR_MISSINGVALUES:
			return Messages.getString("AlertThresholdError.MissingValues");	 //$NON-NLS-1$
		case ERROR_VALUETOOHIGH:
			// This case also passes the level's other(), so the level type must be set before
			// asking for this message.
			return Messages.getString("AlertThresholdError.ValueTooHigh", fAlertLevelType, fAlertLevelType.other());	 //$NON-NLS-1$
		case ERROR_RANGE:
			return Messages.getString("AlertThresholdError.Range", fAlertLevelType);	 //$NON-NLS-1$
		case ERROR_VALUESNOTEQUAL:
			return Messages.getString("AlertThresholdError.NotEqualValues");	 //$NON-NLS-1$
		case ERROR_NONE:
		// No error yields an empty string rather than null.
		default:
			return "";
		}
	}
}
