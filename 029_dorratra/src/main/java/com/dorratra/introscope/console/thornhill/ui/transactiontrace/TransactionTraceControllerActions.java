/*
 * Builds three actions for a transaction trace session (stop, reset and show agents) that all call
 * into the shared TransactionTraceController. The show agents action also passes the window and
 * the agent manager taken from the UI's tracer manager. A listener registered in the constructor
 * keeps the stop action in step with the session. tearDown unregisters that listener, tears down
 * each action and clears the action, controller and window fields, after which the action getters
 * return null.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.manager.agent.AgentManager;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.ITransactionTraceControllerListener;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceException;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.awt.event.ActionEvent;

/**
 * Provides the actions for the transaction trace controller. The stop action is
 * enabled or disabled as the controller's session starts, stops or expires.
 */
class TransactionTraceControllerActions implements KThornhillConsoleStringsKeys, KCoreCommonStringsKeys
{
    private IGenericServices fGenericServices;
    private IStringLocalizer fLocalizer;
    private TransactionTraceController fController;
    private TransactionTraceWindow fWindow;
    private TransactionTracerUserInterface fUI;
    private AgentManager fAgentManager;
    
    //actions
    private IExtendedAction fStopAction;
    private IExtendedAction fResetAction;
    private IExtendedAction fShowAgentsAction;
    
    private ITransactionTraceControllerListener fControllerListener;
    
    public TransactionTraceControllerActions(IGenericServices genericServices, 
                                             TransactionTraceController controller,
                                             TransactionTraceWindow window,
                                             TransactionTracerUserInterface ttUI)
    {
        fGenericServices = genericServices;
        fLocalizer = fGenericServices.IGenericServices_getStringLocalizer();
        fController = controller;
        fWindow = window;
        fUI = ttUI; 
        // The agent manager is fetched once here and reused by every show agents window.
        fAgentManager = fUI.getTransactionTracerManager().getAgentManager();
        
        // Actions are created before the listener is registered because the sessionStarted,
        // sessionStopped and sessionExpired callbacks dereference fStopAction. This way the field
        // is set by the time any callback can run.
        initActions();
        fControllerListener = new ControllerListener();
        fController.addTransactionTraceControllerListener(fControllerListener);
    }
    
    private void initActions()
    {
        fStopAction = new StopAction();
        fResetAction = new ResetAction();
        fShowAgentsAction = new ShowAgentsAction();
    }
    
    /**
     * Dispose of everything left to be disposed.
     */
    public void tearDown()
    {
        //dispose of listener
        fController.removeTransactionTraceControllerListener(fControllerListener);
        
        // The listener is removed above before this runs, so no callback can reach fStopAction
        // after it is set to null.
        fStopAction.IExtendedAction_tearDown();
        fStopAction = null;
        
        fResetAction.IExtendedAction_tearDown();
        fResetAction = null;
        
        fShowAgentsAction.IExtendedAction_tearDown();
        fShowAgentsAction = null;
        
        // Only the controller and window are cleared here; the services, localizer, UI and agent
        // manager fields keep their values.
        fController = null;
        fWindow = null;
    }
    
    /**
     * Called from each action constructor, so the action names are localized once, when
     * initActions runs.
     */
    private String getLocalizedString(String key)
    {
        return fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(key);
    }
    
	public IExtendedAction getStopAction()
	{
		return fStopAction;
	}
	
	private class StopAction extends AOneWayExtendedAction
	{
		private static final long serialVersionUID = 443602320496016420L;

		public StopAction()
		{
		    super(getLocalizedString("ITTStopSessionAction"));
		}
		
		/**
		 * @see com.dorratra.ui.action.AOneWayExtendedAction#doTriggerAction(java.awt.event.ActionEvent)
		 */
		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException 
		{
			// Stopping requires a running session. The listener disables this action on stop and
			// expiry, so a trigger with no running session fails this assertion.
			Assertion.wilyAssert(fController.isRunning());
			
			fController.stopSession();
		}	
	}
	
	public IExtendedAction getResetAction()
	{
	    return fResetAction;
	}
	
	private class ResetAction extends AOneWayExtendedAction
	{
        private static final long serialVersionUID = -997839993309781982L;

        public ResetAction()
        {
            super(getLocalizedString("ITTResetSessionAction"));
        }
	        
        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
        {
            // The action completes normally even when the reset fails, so no error reaches the
            // action framework.
            try
            {
                fController.resetSession();
            }
            catch (TransactionTraceException e)
            {
                // reset failures are ignored
            }
        }
	}
	
	public IExtendedAction getShowAgentsAction()
	{
	    return fShowAgentsAction;
	}
	
	private class ShowAgentsAction extends AOneWayExtendedAction
	{
        private static final long serialVersionUID = 4712348496377754187L;

        public ShowAgentsAction()
	    {
	        super(getLocalizedString("ITTShowAgentsAction"));
	    }
	    
        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
        {
            // Each trigger opens a new window built from the services, the trace window, the
            // controller and the agent manager. It is sized to its preferred size and packed
            // before it is shown.
            SelectedAgentWindow window = new SelectedAgentWindow(fGenericServices, fWindow, fController, fAgentManager);
            window.setSize(window.getPreferredSize());
            window.pack();

            window.show();
        }
	}
	
	private class ControllerListener implements ITransactionTraceControllerListener
	{
        @Override
        public void ITransactionTraceControllerListener_sessionExpired(TransactionTraceController controller)
        {
            // Expiry leaves no session to end, so stop is disabled.
            fStopAction.setEnabled(false);
        }

        /**
         * Remaining-time updates do not change any action's state.
         */
        @Override
        public void ITransactionTraceControllerListener_sessionRunning(TransactionTraceController controller,
                                                                       long timeRemainingMillis)
        {
        }

        @Override
        public void ITransactionTraceControllerListener_sessionStopped(TransactionTraceController controller)
        {
            // A stopped session cannot be stopped again, so the action is disabled, as it is on
            // expiry.
            fStopAction.setEnabled(false);
        }

        @Override
        public void ITransactionTraceControllerListener_sessionStarted(TransactionTraceController controller)
        {
            // A new session re-enables stop, undoing the disable from the last stop or expiry.
            fStopAction.setEnabled(true);
        }
	}
}
