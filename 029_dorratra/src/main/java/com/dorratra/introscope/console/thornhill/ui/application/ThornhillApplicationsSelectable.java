/*
 * Represents the applications container node as a selectable with exactly one action, deleting
 * unused alerts. It keeps its own reference to the application UI so that getAction can ask that
 * UI to build the delete action for the parent component. hasAction and getAction agree on that
 * single key, and any other key yields false or null.
 */
package com.dorratra.introscope.console.thornhill.ui.application;

import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplications;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemSelectable;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;

import java.awt.Component;

/**
 * Selectable for the applications node.
 */
public class ThornhillApplicationsSelectable
    extends AThornhillItemSelectable
{
	public static final String kDeleteUnusedAlertsActionKey = "DeleteUnusedAlertsAction";

	/**
	 * Holds the same UI that is passed to the base class, so getAction can call it without a cast.
	 */
	private ApplicationUserInterface fApplicationUserInterface = null;

    public ThornhillApplicationsSelectable( ThornhillApplications thornhillItem, IGenericServices genericServices, Component parentComponent, ApplicationUserInterface applicationUI ) {
        super( thornhillItem, genericServices, parentComponent, applicationUI );
        fApplicationUserInterface = applicationUI;
    }
    
    public boolean hasAction(String actionKey) {
		// Reports only the delete-unused-alerts key.
		return actionKey.equals(kDeleteUnusedAlertsActionKey);
	}

	public IExtendedAction getAction(String actionKey) {
		if (actionKey.equals(kDeleteUnusedAlertsActionKey)) {
			return fApplicationUserInterface.getDeleteUnusedAlertsAction(getParentComponent());
		}
		return null;
	}
}
