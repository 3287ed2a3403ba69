/*
 * Looks up the instrumentation applied to one method signature on one agent and shows the result.
 * The constructor only builds a one-way action and adds it to the inherited action. Triggering
 * that action calls executeQuery, which starts a progress monitor and a controller session
 * searching for the class name and method signature. When the session finishes,
 * closeProgressMonitor runs: on success it shows a dialog listing what was found, or a plain
 * message box if nothing matched.
 */
package com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation;

import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationCriteria;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationManager;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.GetInstrumentationInfoController;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Utility for querying to determine the instrumentation applied to a
 * method signature
 */
class GetInstrumentationInfoUtil extends ADynamicInstrumentationUtil {

	private AgentName fAgentName;
	private String fClassName;
	private String fMethodSignature;
	
	public GetInstrumentationInfoUtil(
			DynamicInstrumentationUserInterface dynamicInstUI, Component parent,
			AgentName agentName, String className, String methodSignature) {
		// The localized title is passed up with the UI and parent; the agent, class and signature
		// are kept so the result dialog can name what was queried.
		super(Messages.getString("GetInstrumentationInfoUtil.Title"), dynamicInstUI, parent);
		fAgentName = agentName;
		fClassName = className;
		fMethodSignature = methodSignature;
		
		// Building and adding the action does not run the query; the query runs only when the
		// action is triggered.
		OneWayAction action = new OneWayAction(dynamicInstUI.getGenericServices(),
				parent, dynamicInstUI.getDynamicInstrumentationManager(), agentName,
				className, methodSignature);
		fAction.addExtendedAction(action);
	}

	@Override
	protected void closeProgressMonitor(boolean success, String errorMessage,
			final List<DynamicInstrumentationCriteria> dynamicInstrumentationCriteria) {
		// The base class handles the monitor first, and only then are the results shown. When
		// success is true the list must be non-null, because isEmpty is called on it.
		super.closeProgressMonitor(success, errorMessage, dynamicInstrumentationCriteria);
		
		if (success) {
			if (!dynamicInstrumentationCriteria.isEmpty()) {
				// If found some instrumentation, display results.
				// Otherwise, put up a simple dialog.
				displayDialog(dynamicInstrumentationCriteria);
			} else {
				JOptionPane.showMessageDialog(fParentComponent,
						Messages.getString("GetInstrumentationInfoUtil.NoInstrFoundMessage"));
			}
		}
	}
	
	private void executeQuery(IGenericServices genericServices,
			Component parent, DynamicInstrumentationManager manager,
			AgentName agentName, String className, String methodSignature) {
		// Must be called on the Swing thread; the monitor is started before the session so that
		// the completion path has a monitor to close.
		SwingAssertion.assertSwingSafe();
		
		startProgressMonitor(Messages.getString("GetInstrumentationInfoUtil.ViewInstrProgressMessage"));

		try {
			DynamicInstrumentationCriteria searchCriteria = new DynamicInstrumentationCriteria();
			searchCriteria.setClassName(className);
			searchCriteria.setMethodSignature(methodSignature);

			GetInstrumentationInfoController controller = new GetInstrumentationInfoController(
					genericServices, manager, agentName, searchCriteria);
			// The listener from creatNewListener is what later leads to closeProgressMonitor when
			// the session reports its status.
			controller.addStatusListener(creatNewListener());
			controller.startSession();

		} catch (Exception ex) {
			// An exception while building or starting the session is only logged to module
			// feedback at debug level.
			genericServices.IGenericServices_getModuleFeedback().debug(ex);
		}
	}
	
	private void displayDialog(final List<DynamicInstrumentationCriteria> dynamicInstrumentationCriteria) {
		// The dialog is queued on the Swing event thread, so it opens only after the current
		// event, including the base class's monitor handling, has finished.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ViewInstrumentationInfoDialog dialog = new ViewInstrumentationInfoDialog(fDynamicInstUI, fParentComponent,
						fAgentName, fClassName, fMethodSignature,
						dynamicInstrumentationCriteria);
				dialog.show();
			}
		});
	}
	
	/**
	 * Holds its own copies of the constructor arguments and passes them to executeQuery when
	 * triggered; its fields hide the outer class fields of the same names.
	 */
	private class OneWayAction extends AOneWayExtendedAction {

		private static final long serialVersionUID = 1L;
		private IGenericServices fGenericServices;
		private Component fParentComponent;
		private DynamicInstrumentationManager fManager;
		private AgentName fAgentName;
		private String fClassName;
		private String fMethodSignature;
		
		public OneWayAction(IGenericServices genericServices, Component parent,
				DynamicInstrumentationManager manager, AgentName agentName,
				String className, String methodSignature) {
			super(Messages.getString("GetInstrumentationInfoUtil.RemoveInstrTitle"));
			fGenericServices = genericServices;
			fParentComponent = parent;
			fManager = manager;
			fAgentName = agentName;
			fClassName = className;
			fMethodSignature = methodSignature;
		}

		protected void doTriggerAction(ActionEvent event)
				throws ExtendedActionException {
			executeQuery(fGenericServices, fParentComponent, fManager,
					fAgentName, fClassName, fMethodSignature);
		}

	}

}
