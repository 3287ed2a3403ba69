/*
 * Supplies the menu label for deleting unused alerts from the localized Messages bundle and leaves
 * all other behaviour to ADeleteUnusedAlertsAction.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.alert.Messages;

import java.awt.Component;

/**
 * Action object for deleting unused alert objects.
 *
 */
@SuppressWarnings("nls")
public class DeleteUnusedAlertsAction extends ADeleteUnusedAlertsAction {

    private static final long serialVersionUID = -4236093877302174019L;

    public DeleteUnusedAlertsAction(ThornhillUserInterface thornhillUI, Component parentComponent) 
    {
    	// The UI and the parent component are passed unchanged to the base action.
    	super(Messages.getString("MapObjectContextualMenuProvider.DeleteUnusedAlerts"), thornhillUI, parentComponent);
    }
}
