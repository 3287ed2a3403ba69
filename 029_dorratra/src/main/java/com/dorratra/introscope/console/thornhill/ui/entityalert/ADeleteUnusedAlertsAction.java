/*
 * Abstract action that opens a DeleteUnusedAlertsDialog owned by the frame around the given
 * component, then disposes the dialog once it returns. The dialog is built from fMetricPrefix and
 * fNotificationsMode, which this class never assigns, so it receives null and false. Subclasses
 * supply only the name, the UI and the parent component.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;

public abstract class ADeleteUnusedAlertsAction extends AOneWayExtendedAction {
	private static final long serialVersionUID = 1330071408346028891L;

	private Frame fParentFrame;
	private ThornhillUserInterface fThornhillUI;
	private AgentMetricPrefix fMetricPrefix;
	private boolean fNotificationsMode;

	public ADeleteUnusedAlertsAction(String name, ThornhillUserInterface thornhillUI, Component parentComponent) {
		super(name);
		// The owning frame is looked up once here and reused as the parent of every dialog this
		// action opens.
		fParentFrame = WilyUIUtilities.getOwningFrameForComponent(parentComponent);
		fThornhillUI = thornhillUI;
	}

	protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
	    try {
	    	DeleteUnusedAlertsDialog dlg = new DeleteUnusedAlertsDialog(fThornhillUI, fParentFrame, fMetricPrefix, fNotificationsMode);
	    	dlg.packAndShow();
	    	// the dialog is modal: closed, it releases its alert subscriptions and its window
	    	dlg.dispose();
	    } catch (Exception ex) {
	    	// Any failure while building or showing the dialog is printed and swallowed, so no
	    	// ExtendedActionException leaves this method; if packAndShow throws, dispose is
	    	// skipped.
	    	ex.printStackTrace();
	    }
	}
}
