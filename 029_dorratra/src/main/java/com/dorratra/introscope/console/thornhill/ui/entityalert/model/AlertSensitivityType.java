/*
 * Sensitivity presets, plus CUSTOM for any other setting, each shown by localized display text.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert.model;

import com.dorratra.introscope.console.thornhill.ui.alert.Messages;

public enum AlertSensitivityType
{
	LOW,
	MEDIUM,
	HIGH,
	CUSTOM;
	
	@Override
	public String toString()
	{
		return Messages.getString( "AlertSensitivityType." + name() );
	}
}
