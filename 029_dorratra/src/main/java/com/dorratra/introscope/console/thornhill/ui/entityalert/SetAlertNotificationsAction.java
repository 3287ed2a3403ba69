/*
 * Context-menu action that sets alert notifications for a map entity; its label is a localized
 * message filled with the entity name taken from the metric path.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.alert.Messages;

import java.awt.Component;

public class SetAlertNotificationsAction extends AEditEntityAlertAction
{
	private static final long serialVersionUID = -3837253890385676923L;

	public SetAlertNotificationsAction(ThornhillUserInterface thornhillUI, Component parentComponent, ThornhillMetricPath metricPath)
	{
		super(Messages.getString( "MapObjectContextualMenuProvider.SetAlertNotifications", AppMapEntityUtils.getEntityNameFromMetricPath(metricPath)), thornhillUI, parentComponent, metricPath);
		// Switches the inherited edit action into notifications mode.
		setNotificationsMode(true);
	}
}
