/*
 * Listener base whose pre-change and changed hooks do nothing unless overridden.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert.model;

public abstract class AAlertModelListener
{

	protected void noticeModelPreChange()
	{
		
	}

	protected void noticeModelChanged()
	{
		
	}

}
