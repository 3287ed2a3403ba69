/*
 * Abstract action that opens an EntityAlertDialog for the map entity behind one metric path. The
 * constructor fixes the agent metric prefix, taking the TESS prefix instead when the path is a
 * customer experience path. Subclasses may switch on notifications mode with setNotificationsMode
 * before the action fires. When triggered, the action first checks that the dialog is supported,
 * then resolves the map entity from the prefix and shows the dialog.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillCustomerExperienceMetricPath;
import com.dorratra.introscope.console.thornhill.manager.mapentity.ThornhillMapEntity;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;

public abstract class AEditEntityAlertAction extends AOneWayExtendedAction {
	private static final long serialVersionUID = 6995181464616741181L;

	private Frame fParentFrame;
	private ThornhillUserInterface fThornhillUI;
	private AgentMetricPrefix fMetricPrefix;
	private boolean fNotificationsMode;

	public AEditEntityAlertAction(String name, ThornhillUserInterface thornhillUI, Component parentComponent, ThornhillMetricPath metricPath) {
		super(name);
		fParentFrame = WilyUIUtilities.getOwningFrameForComponent(parentComponent);
		fThornhillUI = thornhillUI;
		// metricPath must be non-null since it is dereferenced here. The general prefix is taken
		// first and replaced just below for customer experience paths.
		fMetricPrefix = metricPath.getMetricPrefix().getAgentMetricPrefix();
		if (metricPath instanceof ThornhillCustomerExperienceMetricPath)
			fMetricPrefix = ((ThornhillCustomerExperienceMetricPath)metricPath).getTESSMetricPrefix().getAgentMetricPrefix();
		fNotificationsMode = false;
	}

	protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
	    try {
	    	// When isSupported reports false, the action ends silently without opening anything.
	    	if (EntityAlertDialog.isSupported(fThornhillUI, fThornhillUI.getFeedbackUserInterface().getModuleFeedback()) == false)
	    		return;

	    	ThornhillMapEntity mapEntity = AppMapEntityUtils.getMapEntityFromMetricPrefix(fThornhillUI, fMetricPrefix);
	    	EntityAlertDialog dlg = new EntityAlertDialog(fThornhillUI, fParentFrame, mapEntity, fMetricPrefix, fNotificationsMode);
	    	dlg.packAndShow();
	    } catch (Exception ex) {
	    	// Exceptions are printed and swallowed, so this body never reports an
	    	// ExtendedActionException to its caller.
	    	ex.printStackTrace();
	    }
	}

	protected void setNotificationsMode(boolean notificationsMode) {
		fNotificationsMode = notificationsMode;
	}
}
