/*
 * Builds an action whose only purpose is its enabled flag, which is set from the nexus manager's
 * hasPermissionInAnyDomain check for one activity or an array of activities. The flag is computed
 * once in the constructor, and the shown code never recomputes it afterwards.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.ui.action.AOneWayExtendedAction;

import java.awt.event.ActionEvent;

public final class EnforceAnyDomainPermissionsAction extends AOneWayExtendedAction
{
	private static final long serialVersionUID = 6850873959591403789L;

	public EnforceAnyDomainPermissionsAction(Activity activity, ThornhillUserInterface thornhillUI)
	{
		// The user-interface constructors reach the nexus manager through the managers handle and
		// then share the same single-activity or array logic.
		setEnabledState(activity, thornhillUI.getAllManagersHandle().getNexusManager());
	}
	
	public EnforceAnyDomainPermissionsAction(Activity activity, NexusManager nexusManager)
	{
		setEnabledState(activity, nexusManager);
	}
	
	public EnforceAnyDomainPermissionsAction(Activity[] activities, ThornhillUserInterface thornhillUI)
	{
		setEnabledState(activities, thornhillUI.getAllManagersHandle().getNexusManager());
	}

	public EnforceAnyDomainPermissionsAction(Activity[] activities, NexusManager nexusManager)
	{
		setEnabledState(activities, nexusManager);
	}

	private void setEnabledState(Activity activity, NexusManager nexusManager)
	{
		// A null manager leaves the action disabled rather than failing.
		if(nexusManager != null && nexusManager.hasPermissionInAnyDomain(activity))
		{
			setEnabled(true);
		}
		else
		{
			setEnabled(false);
		}
	}

	private void setEnabledState(Activity[] activities, NexusManager nexusManager)
	{
		if(nexusManager != null && nexusManager.hasPermissionInAnyDomain(activities))
		{
			setEnabled(true);
		}
		else
		{
			setEnabled(false);
		}
	}
	
	
	/**
	 * The action itself does nothing; it only carries the enabled state.
	 */
	protected void doTriggerAction(ActionEvent actionEvent)
	{
		//	No-op
	}
}
