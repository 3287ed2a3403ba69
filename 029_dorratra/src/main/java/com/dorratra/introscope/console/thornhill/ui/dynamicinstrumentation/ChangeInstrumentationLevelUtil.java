/*
 * Runs a two-stage change of one agent's instrumentation level from the console. Triggering the
 * one-way action calls executeQuery, which opens a progress monitor and starts a controller
 * session that gathers tracer group criteria. The overridden closeProgressMonitor detaches the
 * status listener and then does one of three things: shows an error that lists groups, shows a "no
 * tracer group" message, or opens the settings dialog. If the user accepts that dialog and the
 * confirmation, and the agent is free, a second controller session starts to apply the updated
 * groups, again with a fresh listener.
 */
package com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.ApplyUpdatedGroupsInstrumentationLevelController;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.ChangeInstrumentationLevelController;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationCriteria;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.IDynamicInstrumentationStatusListener;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ChangeInstrumentationLevelUtil extends ADynamicInstrumentationUtil {
	private AgentName fAgentName;
	private ThornhillAgent fThornhillAgent;
	/**
	 * Controller for the session that gathers groups. removeStatusListener detaches and nulls it.
	 */
	private ChangeInstrumentationLevelController fChangeInstrumentationController;
	/**
	 * Controller for the session that applies the groups the user changed. removeStatusListener
	 * checks it only when the change controller is null.
	 */
	private ApplyUpdatedGroupsInstrumentationLevelController fApplyUpdatedGroupsController;
	/**
	 * Listener attached to whichever controller is running. A new one is created for each session
	 * and set to null when the session's monitor closes.
	 */
	private IDynamicInstrumentationStatusListener fStatusListener;

	public ChangeInstrumentationLevelUtil(String actionName, AgentName agentName, DynamicInstrumentationUserInterface dynamicInstUI, Component parentComponent, ThornhillAgent thornhillAgent) {
		// The base class gets the top-level ancestor of the given component, cast to Window, as
		// its parent.
		super(actionName, dynamicInstUI, (Window)SwingUtilities.getRoot(parentComponent));
		fAgentName = agentName;
		fThornhillAgent = thornhillAgent;
	}

	@Override
	protected void closeProgressMonitor(boolean success, String progressString, List<DynamicInstrumentationCriteria> instrumentCriterias) {
		// A failure that carries a criteria list is reported to the base as success (true). This
		// class then shows its own error dialog listing the groups.
		if(!success && instrumentCriterias != null) {
			super.closeProgressMonitor(true, progressString, instrumentCriterias);
			removeStatusListener();
			handleFailedGroupUpdateOperation(progressString, instrumentCriterias);
		} else {
			super.closeProgressMonitor(success, progressString, instrumentCriterias);
			removeStatusListener();
			// On success, a null list shows nothing, an empty list shows the "no tracer group"
			// message, and any other list opens the settings dialog.
			if(success && instrumentCriterias != null) {
				if(!instrumentCriterias.isEmpty()) {
					displayDialog(instrumentCriterias);
				} else { // if instrumentCriterias.isEmpty()
					JOptionPane.showMessageDialog(fParentComponent, Messages.getString("ChangeInstrumentationLevelUtil.NoTracerGroupInformation"));
				}
			}
		}			
	}
	
	/**
	 * Checks the change controller first. Whichever controller is set is nulled together with the
	 * listener, so the next session starts with neither held.
	 */
	private void removeStatusListener() {
		if(fChangeInstrumentationController != null) {
			fChangeInstrumentationController.removeStatusListener(fStatusListener);
			fChangeInstrumentationController = null;
		} else if(fApplyUpdatedGroupsController != null) {
			fApplyUpdatedGroupsController.removeStatusListener(fStatusListener);
			fApplyUpdatedGroupsController = null;
		}
		fStatusListener = null;		
	}

	private void handleFailedGroupUpdateOperation(String progressString, List<DynamicInstrumentationCriteria> instrumentCriterias) {
		String grpsList = "";
        // Builds a comma-separated list and puts a line break before entries at index 7, 14 and so
        // on. For example, ten groups g0 to g9 give "g0, g1, g2, g3, g4, g5, g6, <br>g7, g8, g9".
        for(int index=0; index < instrumentCriterias.size(); index++) {
			if(grpsList.length() == 0){
				grpsList += instrumentCriterias.get(index).getGroupName();
			}else{
				grpsList += ", ";
				// wrap the group list after every seventh entry
				if(index%7 == 0)
					grpsList += "<br>";
				grpsList += instrumentCriterias.get(index).getGroupName();
			}

		}
        // Wrapping the text in html tags lets the option pane render the br breaks.
        progressString =  "<html>" + progressString + "<br><br>" + grpsList + "</html>";
		String title = Messages.getString("ChangeInstrumentationLevelUtil.DialogName");
		String[] options = {Messages.getString("ChangeInstrumentationLevelUtil.OK")};

		WilyJDialog.showOptionDialog(fDynamicInstUI.getGenericServices(), fParentComponent, 
				progressString,
				title,
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.ERROR_MESSAGE, 
				WilyUIUtilities.getStandardErrorIcon(),
				options, 
				Messages.getString("ChangeInstrumentationLevelUtil.OK"),
				1
				);
		instrumentCriterias = null;
	}

	/**
	 * Must run on the Swing event thread, as the assertion checks. Any exception from building or
	 * starting the session goes to module feedback at debug level and is not rethrown.
	 */
	private void executeQuery(DynamicInstrumentationUserInterface dynamicInstUI, Component parentComponent, AgentName agentName) {
		SwingAssertion.assertSwingSafe();
		startProgressMonitor(Messages.getString("ChangeInstrumentationLevelUtil.ProgressbarMessage"));

		try {
			
			// The session starts from new, empty criteria. The groups the user sees come from the
			// completed session's results.
			DynamicInstrumentationCriteria instCriteria = new DynamicInstrumentationCriteria();
			
			fChangeInstrumentationController = new ChangeInstrumentationLevelController(dynamicInstUI.getGenericServices(),
																										dynamicInstUI.getDynamicInstrumentationManager(),
																										agentName, 
																		          					    instCriteria);
			
			// The listener is attached before startSession, so the controller already has it when
			// the session begins.
			fStatusListener = creatNewListener();
			fChangeInstrumentationController.addStatusListener(fStatusListener);
			fChangeInstrumentationController.startSession();
		} catch (Exception exception) {
			dynamicInstUI.getGenericServices().IGenericServices_getModuleFeedback().debug(exception);
		}
	}

	/**
	 * Each call builds a new action bound to this utility's current UI, parent component and agent
	 * name.
	 */
	public OneWayAction getOneWayAction() {
		OneWayAction action = new OneWayAction(fDynamicInstUI, fParentComponent, fAgentName);

		return action;
	}

	private void displayDialog(final List<DynamicInstrumentationCriteria> instrumentCriterias) {
		// The whole dialog flow is queued on the event thread. The code reads each dialog's
		// accepted() right after its show() call.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ChangeInstrumentationLevelDialog instrumentSettingsDialog = new ChangeInstrumentationLevelDialog(fDynamicInstUI,
																												  fDynamicInstUI.getThornhillUser().getThornhillUserProperties(),
																												  fParentComponent,
																												  fAgentName, 
																												  instrumentCriterias);
				instrumentSettingsDialog.show();
				
				if (instrumentSettingsDialog.accepted()) {
					// Only the tracer groups the user changed in the dialog are passed on for
					// confirmation and applying.
					List<DynamicInstrumentationCriteria> updatedList = instrumentSettingsDialog.getUpdatedTracerGroups();
					
					ApplyConfirmationDialog confDialog = new ApplyConfirmationDialog(fDynamicInstUI,
							 														 fDynamicInstUI.getThornhillUser().getThornhillUserProperties(),
							 														 fParentComponent,
							 														 fAgentName, 
							 														 updatedList,
							 														 "ChangeInstrumentationLevelUtil.TemporaryUpdateNote");
					confDialog.show();
					
					// The agent counts as free only if it supports dynamic instrumentation and is
					// not busy. This is read from its current intrinsics after the confirmation
					// dialog closes, not before.
					boolean isFree = fThornhillAgent.getCurrentESEAgentIntrinsics().isDynamicInstrumentable() &&
									 !fThornhillAgent.getCurrentESEAgentIntrinsics().isBusy();
					
					// Accepted and free starts the apply session. Accepted but not free shows the
					// busy message. Declining shows nothing more.
					if (confDialog.accepted() && isFree) {
						
						startProgressMonitor(Messages.getString("ChangeInstrumentationLevelUtil.ApplyProgressbarMessage"));
						
						try {
							DynamicInstrumentationCriteria instCriteria = new DynamicInstrumentationCriteria();
							
							fApplyUpdatedGroupsController = new ApplyUpdatedGroupsInstrumentationLevelController(fDynamicInstUI.getGenericServices(),
																									fDynamicInstUI.getDynamicInstrumentationManager(),
																									fAgentName, 
																		      	      			instCriteria, 
																		      	      			updatedList);
							
							// The apply session gets its own new listener, so its completion also
							// goes through removeStatusListener on the apply controller.
							fStatusListener = creatNewListener();
							fApplyUpdatedGroupsController.addStatusListener(fStatusListener);
							fApplyUpdatedGroupsController.startSession();
							
						} catch (Exception e) {
							fDynamicInstUI.getGenericServices().IGenericServices_getModuleFeedback().debug(e);
						}
					} else if (confDialog.accepted() && !isFree) {
						String title = Messages.getString("ChangeInstrumentationLevelUtil.DialogName");
						String[] options = {Messages.getString("ChangeInstrumentationLevelUtil.OK")};
						// The agent's name is placed into the localized busy message.
						String msg = MessageFormat.format(Messages.getString("ChangeInstrumentationLevelUtil.AgentBusyMessage"),fAgentName.getAgentName());
						
						WilyJDialog.showOptionDialog(fDynamicInstUI.getGenericServices(),
								fParentComponent, 
								msg,
								title,
								JOptionPane.DEFAULT_OPTION,
								0, 
								WilyUIUtilities.getStandardInformationIcon(),
								options, 
								Messages.getString("ChangeInstrumentationLevelUtil.OK"),
								1);
					}
				}
			}
		});		
	}

	/**
	 * A non-static inner action, so it can call the outer executeQuery. Its fields shadow the
	 * outer ones and keep the values given when it was created.
	 */
	private class OneWayAction extends AOneWayExtendedAction {

		private static final long serialVersionUID = 1L;

		private DynamicInstrumentationUserInterface fDynamicInstUI;
		private Component fParentComponent;
		private AgentName fAgentName;

		public OneWayAction(DynamicInstrumentationUserInterface dynamicInstUI, Component parentComponent, AgentName agentName) {
			super(Messages.getString("ChangeInstrumentationLevelUtil.actionName"));

			fDynamicInstUI = dynamicInstUI;
			fParentComponent = parentComponent;
			fAgentName = agentName;
		}

		@Override
		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
			// Each trigger starts a new group-gathering session with the stored UI, parent
			// component and agent name.
			executeQuery(fDynamicInstUI, fParentComponent, fAgentName);			
		}
	}
}
