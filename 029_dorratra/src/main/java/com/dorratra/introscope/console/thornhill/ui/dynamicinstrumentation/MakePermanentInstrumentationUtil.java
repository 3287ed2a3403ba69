/*
 * Turns an agent's temporary tracer groups into permanent ones in two sessions. The action
 * returned by getOneWayAction calls executeQuery, which starts a
 * MakePermanentInstrumentationController to fetch the temporary groups. Its completion reaches
 * closeProgressMonitor, which detaches the listener and passes any groups to displayDialog. There
 * the user confirms, and if the agent can take dynamic instrumentation and is not busy, a
 * SaveGroupChangesController session applies the groups; its completion comes back through
 * closeProgressMonitor as well. The controller fields and fStatusListener are shared between these
 * steps.
 */
package com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationCriteria;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.IDynamicInstrumentationStatusListener;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.MakePermanentInstrumentationController;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.SaveGroupChangesController;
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

/**
 * Makes the temporary tracer groups permanent at the specified agent
 */
public class MakePermanentInstrumentationUtil extends
		ADynamicInstrumentationUtil {

	private AgentName fAgentName;
	private ThornhillAgent fThornhillAgent;
	/**
	 * At most one of the two controller fields is set at a time, and fStatusListener is the
	 * listener registered on whichever one it is.
	 */
	private MakePermanentInstrumentationController fPermanentInstrumentationController;
	private SaveGroupChangesController fSaveGroupChangesController;
	private IDynamicInstrumentationStatusListener fStatusListener;

	public MakePermanentInstrumentationUtil(String actionName,
			AgentName agentName, DynamicInstrumentationUserInterface dynamicInstUI,
			Component parent, ThornhillAgent thornhillAgent) {
		// The root of parent is cast to Window, so parent must sit inside a window or the cast
		// fails.
		super(actionName, dynamicInstUI, (Window) SwingUtilities.getRoot(parent));
		fAgentName = agentName;
		fThornhillAgent = thornhillAgent;
	}

	@Override
	protected void closeProgressMonitor(boolean success, String errorMessage,
			List<DynamicInstrumentationCriteria> dynamicInstrumentationCriteria) {
		super.closeProgressMonitor(success, errorMessage, dynamicInstrumentationCriteria);
		// The listener is detached before displayDialog queues its work, because that work assigns
		// fSaveGroupChangesController and fStatusListener anew; the new values must not be wiped
		// by this cleanup.
		removeStatusListener();
		// The null check covers the failure paths, which pass a null list; on failure no dialog is
		// shown.
		if (success && dynamicInstrumentationCriteria != null) {
			if (!dynamicInstrumentationCriteria.isEmpty()) {
				displayDialog(dynamicInstrumentationCriteria);
			} else {
				JOptionPane.showMessageDialog(fParentComponent, 
						Messages.getString("MakePermanentInstrumentationUtil.NoTracerInfromation"));
			}
		}
	}

	/**
	 * Only the first non-null controller is cleared. Since the make-permanent controller is nulled
	 * here before the save controller is ever set, the else branch handles the second session.
	 */
	private void removeStatusListener() {
		if (fPermanentInstrumentationController != null) {
			fPermanentInstrumentationController.removeStatusListener(fStatusListener);
			fPermanentInstrumentationController = null;
		} else if (fSaveGroupChangesController != null) {
			fSaveGroupChangesController.removeStatusListener(fStatusListener);
			fSaveGroupChangesController = null;
		}
		fStatusListener = null;
	}

	private void executeQuery(DynamicInstrumentationUserInterface dynamicInstUI, 
			Component parentComponent, AgentName agentName) {
		SwingAssertion.assertSwingSafe();

		startProgressMonitor(Messages.getString("MakePermanentInstrumentationUtil.GetAllTemporaryTracersGroupInformation"));
		try {
			// An empty criteria object is passed, so the request is not narrowed by class or
			// method.
			DynamicInstrumentationCriteria criteria = new DynamicInstrumentationCriteria();
			fPermanentInstrumentationController = new MakePermanentInstrumentationController(dynamicInstUI.getGenericServices(), 
					dynamicInstUI.getDynamicInstrumentationManager(), agentName, criteria);
			fStatusListener = creatNewListener();
			fPermanentInstrumentationController.addStatusListener(fStatusListener);
			fPermanentInstrumentationController.startSession();

		} catch (Exception ex) {
			dynamicInstUI.getGenericServices().IGenericServices_getModuleFeedback().debug(ex);
			// When the session cannot start, the monitor is closed with the exception text and a
			// null list, which skips the result dialogs.
			closeProgressMonitor(false, ex.toString(), null);
		}
	}

	public OneWayAction getOneWayAction() {
		// Returns a new action on each call, built from the inherited UI and parent and this
		// agent.
		return new OneWayAction(fDynamicInstUI, fParentComponent, fAgentName);
	}

	
	private void displayDialog(final List<DynamicInstrumentationCriteria> dynamicInstrumentationCriteria) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The confirmation dialog's accepted state is read right after show returns.
				ApplyConfirmationDialog confDialog = new ApplyConfirmationDialog(
						fDynamicInstUI, fDynamicInstUI.getThornhillUser().getThornhillUserProperties(), fParentComponent, fAgentName,
						dynamicInstrumentationCriteria, "MakePermanentInstrumentationUtil.PermanentUpdateNote");//$NON-NLS-1$
				confDialog.show();
				// The agent's state is checked after the user has answered the dialog, so it
				// reflects the agent at the moment of acceptance.
				boolean isFree = fThornhillAgent
						.getCurrentESEAgentIntrinsics()
						.isDynamicInstrumentable()
						&& !fThornhillAgent.getCurrentESEAgentIntrinsics().isBusy();

				if (confDialog.accepted() && isFree) {

					startProgressMonitor(Messages.getString("MakePermanentInstrumentationUtil.ApplyStatusMesssage"));
					try {
						DynamicInstrumentationCriteria criteria = new DynamicInstrumentationCriteria();
						// The save controller receives the groups fetched in the first session
						// along with an empty criteria object.
						fSaveGroupChangesController = new SaveGroupChangesController(
								fDynamicInstUI.getGenericServices(), fDynamicInstUI.getDynamicInstrumentationManager(), fAgentName,
								criteria, dynamicInstrumentationCriteria);
						fStatusListener = creatNewListener();
						fSaveGroupChangesController.addStatusListener(fStatusListener);
						fSaveGroupChangesController.startSession();

					} catch (Exception ex) {

						fDynamicInstUI.getGenericServices().IGenericServices_getModuleFeedback().debug(ex);
						closeProgressMonitor(false, ex.toString(), null);
					}
				} else if (confDialog.accepted() && !isFree) {
					String dialogTitle = Messages.getString("MakePermanentInstrumentationUtil.DialogName");
					String[] buttons = { Messages.getString("MakePermanentInstrumentationUtil.OK") };
					String message = MessageFormat.format(Messages.getString("MakePermanentInstrumentationUtil.AgentBusyMessage"), 
							fAgentName.getAgentName());
					WilyJDialog.showOptionDialog(fDynamicInstUI.getGenericServices(), fParentComponent,
							message, dialogTitle, JOptionPane.DEFAULT_OPTION,
							0, WilyUIUtilities
									.getStandardWarningIcon(), buttons,
							Messages.getString("MakePermanentInstrumentationUtil.OK"),
							1);
				}
			}
		});
	}

	private class OneWayAction extends AOneWayExtendedAction {

		private static final long serialVersionUID = 1L;
		private DynamicInstrumentationUserInterface fDynamicInstUI;
		private Component fParentComponent;
		private AgentName fAgentName;

		public OneWayAction(DynamicInstrumentationUserInterface dynamicInstUI,
				Component parent, AgentName agentName) {
			super(Messages.getString("MakePermanentInstrumentationUtil.actionName"));
			fDynamicInstUI = dynamicInstUI;
			fParentComponent = parent;
			fAgentName = agentName;
		}

		protected void doTriggerAction(ActionEvent event)
				throws ExtendedActionException {
			// Forwards the stored UI, parent and agent to the outer executeQuery.
			executeQuery(fDynamicInstUI, fParentComponent, fAgentName);
		}

	}

}
