/*
 * Units of an alert interval; toString gives localized text keyed by AlertIntervalType plus the
 * constant name.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert.model;

import com.dorratra.introscope.console.thornhill.ui.alert.Messages;

public enum AlertIntervalUnitType
{
	SECONDS,
	MINUTES,
	HOURS
	;

	@Override
	public String toString()
	{
		return Messages.getString( "AlertIntervalType." + name() );
	}
}
