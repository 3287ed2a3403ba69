/*
 * Runs a two-stage flow for one calling method on one agent. First it asks the agent which methods
 * that method calls, then lists them in a dialog and, if the user accepts, starts temporary
 * instrumentation for the chosen criteria. The nested action starts the query, which opens a
 * progress monitor and runs a MethodCallsController session. closeProgressMonitor is the shared
 * end point: it detaches the active session's listener and, on success, shows either the dialog or
 * a no-methods message. Accepting the dialog starts a second session with
 * AddTemporaryInstrumentationController, and the fields below track whichever controller and
 * listener pair is live.
 */
package com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation;

import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.AddTemporaryInstrumentationController;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationCriteria;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationException;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.IDynamicInstrumentationStatusListener;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.MethodCallsController;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class ViewAllCalledMethodsUtil extends ADynamicInstrumentationUtil
{
	private AgentName fAgentName;
	private String fCallingClassName;
	private String fCallingMethod;
	private String fCallingMethodDescriptor;
	/**
	 * Trace controller handed to both the results dialog and the add-instrumentation controller.
	 */
	private TransactionTraceController fController;
	/**
	 * Set in executeQuery and cleared again in closeProgressMonitor, together with its listener.
	 */
	private MethodCallsController fMethodCallsController;
	private IDynamicInstrumentationStatusListener fMethodCallsListener;
	/**
	 * Set only after the user accepts the dialog, and cleared in closeProgressMonitor like the
	 * query pair.
	 */
	private AddTemporaryInstrumentationController fAddTempInstrController;
	private IDynamicInstrumentationStatusListener fAddTempInstrListener;
	
	public ViewAllCalledMethodsUtil(DynamicInstrumentationUserInterface dynamicInstUI,
									Component parentComponent,
									AgentName agentName,
									String callingClassName,
									String callingMethod,
									String callingMethodDescriptor,
									TransactionTraceController controller)
	{
		super(Messages.getString("ViewAllCalledMethodsUtil.Title"), //$NON-NLS-1$
			  dynamicInstUI,
			  parentComponent);
		fAgentName = agentName;
		fCallingClassName = callingClassName;
		fCallingMethod = callingMethod;
		fCallingMethodDescriptor = callingMethodDescriptor;
		fController = controller;
		// The action keeps its own copies of the calling-method values, so the query runs on those
		// rather than on this object's fields.
		OneWayAction oneWayAction = new OneWayAction(dynamicInstUI, 
												 	 parentComponent, 
												 	 agentName, 
												 	 callingClassName, 
												 	 callingMethod, 
												 	 callingMethodDescriptor);
		fAction.addExtendedAction(oneWayAction);
	}
	
	@Override
	protected void closeProgressMonitor(boolean success, String message, final List<DynamicInstrumentationCriteria> criterias)
	{
		// The superclass handling runs before the listener pair is detached and before any dialog
		// is shown.
		super.closeProgressMonitor(success, message, criterias);
		// Only one pair is detached per call, and the query pair is checked first. The query pair
		// is already cleared before the dialog can start the second session, so the two pairs are
		// not live at the same time.
		if (fMethodCallsListener != null)
		{
			if (fMethodCallsController != null)
			{
				fMethodCallsController.removeStatusListener(fMethodCallsListener);
			}
			fMethodCallsListener = null;
			fMethodCallsController = null;
		}
		else if (fAddTempInstrListener != null)
		{
			if (fAddTempInstrController != null)
			{
				fAddTempInstrController.removeStatusListener(fAddTempInstrListener);
			}
			fAddTempInstrListener = null;
			fAddTempInstrController = null;
		}
		// Failure paths pass null criterias, so a failed or aborted session never opens the dialog
		// or the empty-result message.
		if (success && criterias != null)
		{
			if ( ! criterias.isEmpty())
			{
				displayDialog(criterias);
			}
			else
			{
				JOptionPane.showMessageDialog(fParentComponent,
						Messages.getString("ViewAllCalledMethodsUtil.NoMethodsFoundMessage")); //$NON-NLS-1$
			}
		}
	}
	
	private void executeQuery(DynamicInstrumentationUserInterface dynamicInstUI,
							  Component parentComponent, 
							  AgentName agentName, 
							  String callingClassName, 
							  String callingMethod, 
							  String callingMethodDescriptor)
	{
		// Must run on the Swing event thread, because it opens a progress monitor.
		SwingAssertion.assertSwingSafe();
		startProgressMonitor(Messages.getString("ViewAllCalledMethodsUtil.GetMethodsProgressMessage")); //$NON-NLS-1$
		try
		{
			DynamicInstrumentationCriteria criteria = new DynamicInstrumentationCriteria();
			criteria.setCallingClassName(callingClassName);
			// The signature is the method name followed by its descriptor, so "run" and "()V" give
			// "run()V". String.valueOf turns a null name into "null" instead of throwing.
			criteria.setCallingMethodSignature(new StringBuilder(String.valueOf(callingMethod)).append(callingMethodDescriptor).toString());
			fMethodCallsController = new MethodCallsController(dynamicInstUI.getGenericServices(),
															   dynamicInstUI.getDynamicInstrumentationManager(),
															   agentName,
															   criteria);
			// The listener is attached before startSession, so it is in place for the session's
			// status updates.
			fMethodCallsListener = creatNewListener();
			fMethodCallsController.addStatusListener(fMethodCallsListener);
			fMethodCallsController.startSession();
		}
		catch (Exception e)
		{
			dynamicInstUI.getGenericServices().IGenericServices_getModuleFeedback().debug(e);
			// Any exception while building or starting the session closes the monitor as a failure
			// with the exception's message.
			closeProgressMonitor(false, e.getMessage(), null);
		}
	}
	
	private void displayDialog(final List<DynamicInstrumentationCriteria> criterias)
	{
		// Deferred to a later event, so the dialog opens after closeProgressMonitor has returned
		// and the previous monitor is closed.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				ViewAllCalledMethodsDialog dialog = new ViewAllCalledMethodsDialog(fDynamicInstUI,
																		fDynamicInstUI.getThornhillUser().getThornhillUserProperties(),
																		fParentComponent,
																		fAgentName,
																		fCallingClassName,
																		fCallingMethod,
																		fCallingMethodDescriptor,
																		criterias,
																		fController);
				dialog.show();
				// Disposing detaches the dialog from the trace controller; its choice stays readable.
				dialog.dispose();
				// The outcome is read after show and dispose, so nothing is instrumented when the
				// user does not accept.
				if (dialog.accepted())
				{
					// The second stage opens its own progress monitor, which closeProgressMonitor
					// closes again when this session ends or fails.
					startProgressMonitor(Messages.getString("ViewAllCalledMethodsUtil.AddTempInstrProgressMessage")); //$NON-NLS-1$
					DynamicInstrumentationCriteria criteria = dialog.getProduction();
					try
					{
						// The top-level ancestor of the parent component becomes the owner window
						// of the instrumentation controller.
						Window owningWindow = (Window)SwingUtilities.getRoot(fParentComponent);
						fAddTempInstrController = new AddTemporaryInstrumentationController(owningWindow,
								  															fDynamicInstUI.getGenericServices(),
								  															fDynamicInstUI.getDynamicInstrumentationManager(),
								  															fAgentName,
								  															criteria,
								  															fController);
						fAddTempInstrListener = creatNewListener();
						fAddTempInstrController.addStatusListener(fAddTempInstrListener);
						fAddTempInstrController.startSession();
					}
					catch (DynamicInstrumentationException e)
					{
						fDynamicInstUI.getGenericServices().IGenericServices_getModuleFeedback().debug(e);
						closeProgressMonitor(false, e.getMessage(), null);
					}
				}
			}
		});
	}
	
	
	/**
	 * The one-way action added to the superclass action in the constructor; triggering it runs the
	 * method-calls query.
	 */
	private class OneWayAction extends AOneWayExtendedAction
	{
		private static final long serialVersionUID = 1L;
		private DynamicInstrumentationUserInterface fDynamicInstUI;
		private Component fParentComponent;
		private AgentName fAgentName;
		private String fClassPattern;
		private String fMethod;
		private String fMethodDescriptor;
		
		public OneWayAction(DynamicInstrumentationUserInterface dynamicInstUI,
							Component parentComponent,
							AgentName agentName,
							String callingClassName,
							String callingMethod,
							String callingMethodDescriptor)
		{
			super(Messages.getString("ViewAllCalledMethodsUtil.ViewAllMethodsDialogTitle")); //$NON-NLS-1$
			fDynamicInstUI = dynamicInstUI;
			fParentComponent = parentComponent;
			fAgentName = agentName;
			fClassPattern = callingClassName;
			fMethod = callingMethod;
			fMethodDescriptor = callingMethodDescriptor;
		}
		
		protected void doTriggerAction(ActionEvent event) throws ExtendedActionException
		{
			// Passes the calling-method values captured at construction to the enclosing class's
			// query.
			executeQuery(fDynamicInstUI, fParentComponent, fAgentName, fClassPattern, fMethod, fMethodDescriptor);
		}
	}
}
