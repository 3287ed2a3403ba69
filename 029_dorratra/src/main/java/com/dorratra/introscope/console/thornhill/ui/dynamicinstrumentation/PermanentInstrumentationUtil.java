/*
 * Collects the choices needed to make one method's instrumentation permanent, then submits them.
 * When the action fires, executeQuery starts four controller sessions on the event thread: tracer
 * types, groups, labels and available methods. Each session has a listener that posts its result
 * back to the event thread. Each handler detaches its listener and records a StatusHelper in
 * fStatusMap under the map's lock; checkOverallStatus waits until all four types are present. If
 * all four succeeded, a dialog offers the gathered lists, and on acceptance an
 * AddPermanentInstrumentationController session submits the chosen criteria. The overridden
 * closeProgressMonitor removes the temporary instrumentation for fResourceName once that work
 * reports success.
 */
package com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation;

import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.AddPermanentInstrumentationController;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.AvailableMethodsController;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationCriteria;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationException;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.GroupController;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.IDynamicInstrumentationStatusListener;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.LabelController;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.TracerTypeController;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

class PermanentInstrumentationUtil extends ADynamicInstrumentationUtil {

	/**
	 * Each constant is one query session and the key of its entry in fStatusMap, so the number of
	 * constants is the count checkOverallStatus waits for; a new query needs a new constant here.
	 */
	private enum ControllerType {
		TRACER_TYPE, GROUP, LABEL, METHODS
	};

	/**
	 * From fAgentName through fResourceName, the fields identify the traced call; fMethod joined
	 * with fMethodDescriptor forms the signature passed to the tracer type query and the dialog.
	 */
	private AgentName fAgentName;
	private String fCallingClassName;
	private String fCallingMethod;
	private String fDeclaringClassName;
	private String fClassName;
	private String fMethod;
	private String fMethodDescriptor;
	private String fResourceName;
	/**
	 * Used only to drop the temporary instrumentation for fResourceName after a successful close.
	 */
	private TransactionTraceController fController;

	/**
	 * Each controller and listener pair is set in executeQuery and cleared by its own handler
	 * after the first status report arrives.
	 */
	private TracerTypeController fTracerTypeController;
	private IDynamicInstrumentationStatusListener fTracerTypeListener;
	private GroupController fGroupController;
	private IDynamicInstrumentationStatusListener fGroupListener;
	private LabelController fLabelController;
	private IDynamicInstrumentationStatusListener fLabelListener;
	private AvailableMethodsController fAvailableMethodsController;
	private IDynamicInstrumentationStatusListener fAvailableMethodsListener;
	/**
	 * Holds at most one result per ControllerType, because a repeated report overwrites it; it is
	 * cleared after the results are combined, so the next trigger starts from an empty map.
	 */
	private Map<ControllerType, StatusHelper> fStatusMap;
	/**
	 * Set only after the user accepts the dialog, and cleared by the closeProgressMonitor
	 * override.
	 */
	private AddPermanentInstrumentationController fAddPermInstrController;
	private IDynamicInstrumentationStatusListener fAddPermInstrListener;

	public PermanentInstrumentationUtil(final DynamicInstrumentationUserInterface dynamicInstUI,
			final Component parentComponent, final AgentName agentName, final String callingClassName,
			final String callingMethod, final String declaringClassName, final String className, final String method,
			final String methodDescriptor, final String resourceName, final TransactionTraceController controller) {
		super(Messages.getString("PermanentInstrumentationUtil.Title"), dynamicInstUI, parentComponent);

		fAgentName = agentName;
		fCallingClassName = callingClassName;
		fCallingMethod = callingMethod;
		fDeclaringClassName = declaringClassName;
		fClassName = className;
		fMethod = method;
		fMethodDescriptor = methodDescriptor;
		fResourceName = resourceName;
		fController = controller;
		fStatusMap = new HashMap<ControllerType, StatusHelper>();

		// Attaches the one-way action whose trigger runs executeQuery, so the queries start only
		// when the user invokes it.
		final OneWayAction oneWayAction = new OneWayAction();
		fAction.addExtendedAction(oneWayAction);
	}

	private class OneWayAction extends AOneWayExtendedAction {
		private static final long serialVersionUID = 1L;

		public OneWayAction() {
			super(Messages.getString("PermanentInstrumentationUtil.ActionInfoMessage"));
		}

		@Override
		protected void doTriggerAction(final ActionEvent actionEvent) throws ExtendedActionException {
			executeQuery();
		}
	}

	private void executeQuery() {
		// The progress monitor and the later dialog are Swing work, so the query must begin on the
		// event thread.
		SwingAssertion.assertSwingSafe();

		// The progress note is shown before any session starts; the sessions themselves start in a
		// later event-thread task queued by invokeLater.
		startProgressMonitor(Messages.getString("PermanentInstrumentationUtil.TracerGroupLabelInfoMessage"));
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				try {
					// start all query sessions at one time
					fTracerTypeController = new TracerTypeController(fDynamicInstUI.getGenericServices(),
							fDynamicInstUI.getDynamicInstrumentationManager(), fAgentName, fClassName, fMethod + fMethodDescriptor);
					// The tracer type query is keyed by class and full signature, e.g. method
					// "run" with descriptor "()V" gives "run()V".
					fTracerTypeListener = new TracerTypeStatusListener();
					fTracerTypeController.addStatusListener(fTracerTypeListener);
					fTracerTypeController.startSession();

					fGroupController = new GroupController(fDynamicInstUI.getGenericServices(),
							fDynamicInstUI.getDynamicInstrumentationManager(), fAgentName);
					fGroupListener = new GroupStatusListener();
					fGroupController.addStatusListener(fGroupListener);
					fGroupController.startSession();
					
					fLabelController = new LabelController(fDynamicInstUI.getGenericServices(),
							fDynamicInstUI.getDynamicInstrumentationManager(), fAgentName);
					fLabelListener = new LabelStatusListener();
					fLabelController.addStatusListener(fLabelListener);
					fLabelController.startSession();
					
					// Unlike the tracer type query, the available methods query needs only the
					// agent and class name.
					fAvailableMethodsController = new AvailableMethodsController(fDynamicInstUI.getGenericServices(),
							fDynamicInstUI.getDynamicInstrumentationManager(), fAgentName, fClassName);
					fAvailableMethodsListener = new AvailableMethodsStatusListener();
					fAvailableMethodsController.addStatusListener(fAvailableMethodsListener);
					fAvailableMethodsController.startSession();
				} catch (final Exception e) {
					// A failure is logged and closes the progress monitor, but sessions started
					// before the failing one are not stopped here.
					fDynamicInstUI.getGenericServices().IGenericServices_getModuleFeedback().debug(e);
					// Calls the base version directly, so the override's add-permanent cleanup and
					// the temporary instrumentation removal are skipped on this path.
					PermanentInstrumentationUtil.super.closeProgressMonitor(false, e.getMessage(), null);
				}
			}
		});
	}

	/**
	 * The controller may report from any thread; the result is handed to the event thread before
	 * shared state is touched.
	 */
	private class TracerTypeStatusListener implements IDynamicInstrumentationStatusListener {
		public void statusUpdate(final boolean success, final String message,
				final List<DynamicInstrumentationCriteria> criterias) {
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					handleTracerTypeCloseProgressMonitor(success, message, criterias);
				}
			});
		}
	}

	/**
	 * The null check detaches the listener only once, so a second report for this type skips
	 * removal and just replaces the stored result. checkOverallStatus is called after the lock is
	 * released.
	 */
	protected void handleTracerTypeCloseProgressMonitor(final boolean success, final String message,
			final List<DynamicInstrumentationCriteria> criterias) {
		synchronized (fStatusMap) {
			if (fTracerTypeListener != null) {
				if (fTracerTypeController != null) {
					fTracerTypeController.removeStatusListener(fTracerTypeListener);
				}
				fTracerTypeListener = null;
				fTracerTypeController = null;
			}
			fStatusMap.put(ControllerType.TRACER_TYPE, new StatusHelper(ControllerType.TRACER_TYPE, success, message,
					criterias));
		}

		checkOverallStatus();
	}

	/**
	 * Same hand-off to the event thread as TracerTypeStatusListener, for the group query.
	 */
	private class GroupStatusListener implements IDynamicInstrumentationStatusListener {
		public void statusUpdate(final boolean success, final String message,
				final List<DynamicInstrumentationCriteria> criterias) {
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					handleGroupCloseProgressMonitor(success, message, criterias);
				}
			});
		}
	}

	/**
	 * Same pattern as the tracer type handler, keyed by GROUP.
	 */
	protected void handleGroupCloseProgressMonitor(final boolean success, final String message,
			final List<DynamicInstrumentationCriteria> criterias) {
		synchronized (fStatusMap) {
			if (fGroupListener != null) {
				if (fGroupController != null) {
					fGroupController.removeStatusListener(fGroupListener);
				}
				fGroupListener = null;
				fGroupController = null;
			}

			fStatusMap.put(ControllerType.GROUP, new StatusHelper(ControllerType.GROUP, success, message, criterias));
		}

		checkOverallStatus();
	}

	/**
	 * Same hand-off to the event thread, for the label query.
	 */
	private class LabelStatusListener implements IDynamicInstrumentationStatusListener {
		public void statusUpdate(final boolean success, final String message,
				final List<DynamicInstrumentationCriteria> criterias) {
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					handleLabelCloseProgressMonitor(success, message, criterias);
				}
			});
		}
	}

	/**
	 * Same pattern as the tracer type handler, keyed by LABEL.
	 */
	protected void handleLabelCloseProgressMonitor(final boolean success, final String message,
			final List<DynamicInstrumentationCriteria> criterias) {
		synchronized (fStatusMap) {
			if (fLabelListener != null) {
				if (fLabelController != null) {
					fLabelController.removeStatusListener(fLabelListener);
				}
				fLabelListener = null;
				fLabelController = null;
			}

			fStatusMap.put(ControllerType.LABEL, new StatusHelper(ControllerType.LABEL, success, message, criterias));
		}

		checkOverallStatus();
	}

	/**
	 * Same hand-off to the event thread, for the available methods query.
	 */
	private class AvailableMethodsStatusListener implements IDynamicInstrumentationStatusListener {
		public void statusUpdate(final boolean success, final String message,
				final List<DynamicInstrumentationCriteria> criterias) {
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					handleAvailableMethodsCloseProgressMonitor(success, message, criterias);
				}
			});
		}
	}

	/**
	 * Same pattern as the tracer type handler, keyed by METHODS.
	 */
	protected void handleAvailableMethodsCloseProgressMonitor(final boolean success, final String message,
			final List<DynamicInstrumentationCriteria> criterias) {
		synchronized (fStatusMap) {
			if (fAvailableMethodsListener != null) {
				if (fAvailableMethodsController != null) {
					fAvailableMethodsController.removeStatusListener(fAvailableMethodsListener);
				}
				fAvailableMethodsListener = null;
				fAvailableMethodsController = null;
			}

			fStatusMap.put(ControllerType.METHODS, new StatusHelper(ControllerType.METHODS, success, message, criterias));
		}

		checkOverallStatus();
	}

	/**
	 * Does nothing until all four types have reported: after three reports the size is 3, below 4,
	 * so it returns. If several sessions fail, the message kept is the one from whichever failed
	 * entry the HashMap iteration visits last. A successful report is expected to carry at least
	 * one criteria element, and only its first element's list is read.
	 */
	private void checkOverallStatus() {
		// wait until every controller type has reported its status
		if (fStatusMap.size() == ControllerType.values().length) {
			boolean overallSuccess = true;
			String overallMessage = null;
			List<String> tracers = null;
			List<String> groups = null;
			List<String> labels = null;
			List<String> methods = null;
			for (final ControllerType type : fStatusMap.keySet()) {
				final StatusHelper helper = fStatusMap.get(type);
				if (!helper.fSuccess) {
					overallSuccess = false;
					overallMessage = helper.fMessage;
					continue;
				}

				if (type == ControllerType.TRACER_TYPE) {
					tracers = helper.fCriterias.get(0).getTracers();
				} else if (type == ControllerType.GROUP) {
					groups = helper.fCriterias.get(0).getGroups();
				} else if (type == ControllerType.LABEL) {
					labels = helper.fCriterias.get(0).getLabels();
				} else if (type == ControllerType.METHODS) {
					methods = helper.fCriterias.get(0).getMethods();
				}	
			}

			// Calls the base close with no criteria and bypasses the override, so the temporary
			// instrumentation stays in place until the permanent add succeeds.
			super.closeProgressMonitor(overallSuccess, overallMessage, null);
			// Clearing before the dialog opens means a later trigger of the action again waits for
			// four fresh reports.
			fStatusMap.clear();

			// On any failure the monitor shows the failure message and no dialog opens.
			if (overallSuccess) {
				displayDialog(tracers, groups, labels, methods);
			}
		}
	}

	/**
	 * Runs after the add-permanent session finishes or fails to start. It detaches that session's
	 * listener once, and only on success removes the temporary instrumentation recorded under
	 * fResourceName.
	 */
	@Override
	protected void closeProgressMonitor(final boolean success, final String message,
			final List<DynamicInstrumentationCriteria> criterias) {
		super.closeProgressMonitor(success, message, criterias);

		if (fAddPermInstrListener != null) {
			if (fAddPermInstrController != null) {
				fAddPermInstrController.removeStatusListener(fAddPermInstrListener);
			}
			fAddPermInstrListener = null;
			fAddPermInstrController = null;
		}

		if (success) {
			fController.removeTemporaryInstrumentation(fResourceName);
		}
	}

	/**
	 * Receives the four lists read from the query results; accepted() is checked as soon as show()
	 * returns.
	 */
	private void displayDialog(final List<String> tracers, final List<String> groups, final List<String> labels, final List<String> methods) {
		SwingAssertion.assertSwingSafe();

		String methodSignature = fMethod + fMethodDescriptor;
		final AddPermanentInstrumentationDialog dialog = new AddPermanentInstrumentationDialog(
				fDynamicInstUI.getGenericServices(), fParentComponent, fCallingClassName, fCallingMethod,
				fDeclaringClassName, fClassName, methodSignature, tracers, groups, labels, methods);
		dialog.show();

		if (dialog.accepted()) {
			startProgressMonitor(Messages.getString("PermanentInstrumentationUtil.PermanentInstrInfoMessage"));

			// The criteria built from the user's choices in the dialog become the request for the
			// add session.
			DynamicInstrumentationCriteria criteria = dialog.getProduction();

			try {
				fAddPermInstrController = new AddPermanentInstrumentationController(fDynamicInstUI
						.getGenericServices(), fDynamicInstUI.getDynamicInstrumentationManager(), fAgentName, criteria);
				// The listener comes from the inherited creatNewListener and is stored so the
				// override can detach it.
				fAddPermInstrListener = creatNewListener();
				fAddPermInstrController.addStatusListener(fAddPermInstrListener);
				fAddPermInstrController.startSession();

			} catch (DynamicInstrumentationException e) {
				fDynamicInstUI.getGenericServices().IGenericServices_getModuleFeedback().debug(e);
				// Goes through the override, so the listener attached just before the failure is
				// removed as well.
				closeProgressMonitor(false, e.getMessage(), null);
			}
		}
	}

	/**
	 * Snapshot of one controller's report; fType repeats the map key it is stored under.
	 */
	private class StatusHelper {
		public ControllerType fType;
		public boolean fSuccess;
		public String fMessage;
		public List<DynamicInstrumentationCriteria> fCriterias;

		public StatusHelper(final ControllerType type, final boolean success, final String message,
				final List<DynamicInstrumentationCriteria> criterias) {
			fType = type;
			fSuccess = success;
			fMessage = message;
			fCriterias = criterias;
		}
	}
}
