/*
 * An action that carries only an enabled flag. Each constructor asks the nexus manager whether the
 * activity is permitted on the target resource, or on a domain's resource, and enables the action
 * only if it is. Triggering the action does nothing.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.introscope.resource.IResource;
import com.dorratra.ui.action.AOneWayExtendedAction;

import java.awt.event.ActionEvent;

/**
 * Utility class for encapsulating and enforcing an action of enabled/disabled based on a user's permissions to
 * resources.
 */
public final class EnforcePermissionsAction extends AOneWayExtendedAction {
	private static final long serialVersionUID = 4542782279981527271L;

	public EnforcePermissionsAction(ThornhillDomain targetDomain, Activity activity, NexusManager consoleManager) {
		// A ThornhillDomain is checked through the resource returned by its getDomain().
		this.setEnabledState(targetDomain.getDomain(), activity, consoleManager);
	}

	public EnforcePermissionsAction(IResource targetResource, Activity activity, NexusManager consoleManager) {
		this.setEnabledState(targetResource, activity, consoleManager);
	}

	private void setEnabledState(IResource targetResource, Activity activity, NexusManager consoleManager) {
		// A null manager or a null resource disables the action without calling hasPermission, so
		// that call never gets a null target or a null receiver.
		if (consoleManager == null || targetResource == null || !consoleManager.hasPermission(targetResource, activity)) {
			this.setEnabled(false);
		} else {
			this.setEnabled(true);
		}
	}

	protected void doTriggerAction(ActionEvent ae) {
		// Does nothing; this action only carries the enabled state.
	}
}
