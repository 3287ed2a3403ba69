package com.dorratra.introscope.console.thornhill.ui.entityalert.model;

/**
 * Listener base for changes to an alert interval.
 */
public abstract class AEntityAlertModelListener
{
	protected void noticeAlertIntervalChanged()
	{
		// default is to do nothing.  subclasses can override if necessary.
	}
}
