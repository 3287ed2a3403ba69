/*
 * A selectable for the collection of business processes. It offers exactly one action, deleting
 * unused alerts, which it builds through the BusinessUserInterface it keeps from construction. Any
 * other key gives no action.
 */
package com.dorratra.introscope.console.thornhill.ui.business;

import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessProcesses;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemSelectable;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;

import java.awt.Component;

public class ThornhillBusinessProcessesSelectable extends AThornhillItemSelectable {

	public static final String kDeleteUnusedAlertsActionKey = "DeleteUnusedAlertsAction";

	/**
	 * The same BusinessUserInterface given to the superclass is kept here, so getAction can call
	 * it without a cast.
	 */
	private BusinessUserInterface fBusinessUserInterface;

	public ThornhillBusinessProcessesSelectable(
			ThornhillBusinessProcesses thornhillItem, IGenericServices genericServices,
			Component parentComponent, BusinessUserInterface businessUI) {
		super(thornhillItem, genericServices, parentComponent, businessUI);

		fBusinessUserInterface = businessUI;
	}

	protected ThornhillBusinessProcesses getThornhillBusinessProcesses() {
		return (ThornhillBusinessProcesses) getUserObject();
	}

	public boolean hasAction(String actionKey) {
		// The delete unused alerts key is the only one accepted.
		return actionKey.equals(kDeleteUnusedAlertsActionKey);
	}

	public IExtendedAction getAction(String actionKey) {
		if(actionKey.equals(kDeleteUnusedAlertsActionKey)) {
			// A new action is built on each call, tied to this selectable's parent component.
			return fBusinessUserInterface.getDeleteUnusedAlertsAction(getParentComponent());
		}
		
		return null;
	}

	protected ThornhillBundle getThornhillBundle() {
		return (ThornhillBundle) getUserObject();
	}
}
