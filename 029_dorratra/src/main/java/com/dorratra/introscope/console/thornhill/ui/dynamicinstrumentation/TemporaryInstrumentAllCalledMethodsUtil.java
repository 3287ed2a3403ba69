/*
 * Adds a one-way action that asks for confirmation and then adds temporary instrumentation to all
 * methods called by a given method. The action keeps copies of its constructor arguments and hands
 * them to executeQuery when triggered. executeQuery shows the modal confirmation dialog, which is
 * tied to the same TransactionTraceController. If the user accepts, it opens a progress monitor
 * and starts an AddTemporaryInstrumentationController session with the dialog's criteria and a
 * listener from the base class.
 */
package com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation;

import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.AddTemporaryInstrumentationController;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationCriteria;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationManager;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

class TemporaryInstrumentAllCalledMethodsUtil extends ADynamicInstrumentationUtil 
{

    /**
     * The same controller is also passed to OneWayAction, so fController and the pController
     * argument of executeQuery are the same object.
     */
    private TransactionTraceController      fController;
    
   /**
    * Constructor.
    */
    public TemporaryInstrumentAllCalledMethodsUtil(DynamicInstrumentationUserInterface dynamicInstUI,
        Component parentComponent, AgentName agentName, String callingClassName, String callingMethod,
        String callingMethodDescriptor, String resourceName, TransactionTraceController controller) {
        super(Messages.getString("TemporaryInstrumentAllCalledMethodsUtil.AddToAllCalledMethods"), //$NON-NLS-1$
            dynamicInstUI, parentComponent);
        
        fController = controller;

        OneWayAction oneWayAction =
            new OneWayAction(dynamicInstUI.getGenericServices(), parentComponent, dynamicInstUI.getDynamicInstrumentationManager(),
                             agentName, callingClassName, callingMethod, callingMethodDescriptor, resourceName, controller);
        fAction.addExtendedAction(oneWayAction);
    }

   /**
    * Asks the user to confirm adding temporary instrumentation to all methods called by
    * the calling method, then starts the session that adds it.
    */
    private class OneWayAction extends AOneWayExtendedAction 
    {
        /**
         * Copies of the constructor arguments that doTriggerAction replays into executeQuery on
         * each trigger.
         */
        private static final long   serialVersionUID    = 1L;

        private IGenericServices           fGenericServices;
        private Component         fParentComponent;
        private DynamicInstrumentationManager fManager;
        private AgentName         fAgentName;
        private String            fCallingClassName;
        private String            fCallingMethod;
        private String            fCallingMethodDescriptor;
        private String            fResourceName;
        private TransactionTraceController fController;

       /**
        * Constructor
        */
        public OneWayAction(IGenericServices pGenericServices, Component pParentComponent,
                            DynamicInstrumentationManager pManager, AgentName pAgentName, String pCallingClassName,
            String pCallingMethod, String pCallingMethodDescriptor, String pResourceName,
            TransactionTraceController pController) 
        {
            super(Messages.getString("TemporaryInstrumentAllCalledMethodsUtil.AddToAllCalledMethods")); //$NON-NLS-1$
            
            fGenericServices = pGenericServices;
            fParentComponent = pParentComponent;
            fManager = pManager;
            fAgentName = pAgentName;
            fCallingClassName = pCallingClassName;
            fCallingMethod = pCallingMethod;
            fCallingMethodDescriptor = pCallingMethodDescriptor;
            fResourceName = pResourceName;
            fController = pController;
        }

       /**
        * @see com.dorratra.ui.action.AOneWayExtendedAction#doTriggerAction(java.awt.event.ActionEvent)
        */
        protected void doTriggerAction(ActionEvent pEvent) throws ExtendedActionException 
        {
            executeQuery(fGenericServices, fParentComponent, fManager, fAgentName, fCallingClassName,
                         fCallingMethod, fCallingMethodDescriptor, fResourceName, fController);
        }
    }

   /**
    * Shows the confirmation dialog and, if accepted, starts adding temporary
    * instrumentation to all called methods.
    */
    private void executeQuery(IGenericServices pGenericServices, Component pParentComponent, DynamicInstrumentationManager pManager, AgentName pAgentName, String pCallingClassName,
        String pCallingMethod, String pCallingMethodDescriptor, String pResourceName, TransactionTraceController pController) 
    {
        // Must run on the Swing thread, because the modal dialog is created and shown directly
        // here.
        SwingAssertion.assertSwingSafe();
        
        TemporaryInstrumentAllCalledMethodsDialog dialog =
            new TemporaryInstrumentAllCalledMethodsDialog(pGenericServices, pParentComponent, pCallingClassName,
                                                          pCallingMethod, pCallingMethodDescriptor, pResourceName,
                                                          fController);

        dialog.show();
        // If the dialog is cancelled, nothing is started and no progress monitor is opened.
        if (dialog.accepted()) 
        {
            startProgressMonitor(Messages.getString("TemporaryInstrumentAllCalledMethodsUtil.AddToAllCalledMethodsProgress")); //$NON-NLS-1$
            // Gives TEMPORARY_ALL criteria for the calling class, the method name plus descriptor,
            // and the resource.
            DynamicInstrumentationCriteria criteria = dialog.getProduction();

            try 
            {
                // getRoot returns the topmost component; the cast assumes it is a Window. A
                // ClassCastException here, like any failure while building or starting the
                // controller, is caught below and only logged.
                Window owningWindow = (Window)SwingUtilities.getRoot(pParentComponent);
                AddTemporaryInstrumentationController controller =
                    new AddTemporaryInstrumentationController(owningWindow, pGenericServices, pManager, pAgentName, criteria, pController);
                // The listener is added before startSession, so the session's status updates reach
                // it.
                controller.addStatusListener(creatNewListener());
                controller.startSession();
            } 
            catch (Exception e) 
            {
                pGenericServices.IGenericServices_getModuleFeedback().debug(e);
            }
        }
    }
}
