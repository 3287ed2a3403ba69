package com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation;

import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationCriteria;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.IDynamicInstrumentationStatusListener;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.RemoveInstrumentationController;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * Utility class which invokes Remove Instrumentation operation.
 * 
 */
class RemoveInstrumentationUtil extends ADynamicInstrumentationUtil
{
    private Component                       fParentComponent;

    private AgentName                       fAgentName;

    private String                          fClassPattern;

    private String                          fMethod;

    private String                          fMethodDescriptor;

    private String                          fResourceName;

    private String                          fTracerType;

    private String                          fGroupName;
    
    /**
     * Defaults to false, so the nine-argument constructor always shows the confirmation dialog.
     */
    private boolean                         fTemporary;

    private RemoveInstrumentationController fRemoveInstrController;

    private IDynamicInstrumentationStatusListener fRemoveInstrListener;
    
    /**
     * Caller listeners are told when the progress monitor closes; as a HashSet, a listener added
     * twice is called only once.
     */
    private Set<IDynamicInstrumentationStatusListener> fListeners;

    /**
     * @param dynamicInstUI
     *            <code>DynamicInstrumentationUserInterface</code>
     * @param parentComponent
     *            <code>Component</code>
     * @param agentName
     *            <code>AgentName</code>
     * @param classPattern
     *            The class name or pattern of the resource for which the
     *            instrumentation is to be removed.
     * @param method
     *            The method of the resource for which the instrumentation is to
     *            be removed.
     * @param methodDescriptor
     *            String
     * @param resourceName
     *            The name of the instrumented resource.
     * @param tracerType
     *            The tracer type of the resource for which the instrumentation
     *            is to be removed.
     * @param groupName
     *            The group to which the instrumentation is to be removed.
     */
    public RemoveInstrumentationUtil(DynamicInstrumentationUserInterface dynamicInstUI, Component parentComponent, AgentName agentName, String classPattern, String method,
            String methodDescriptor, String resourceName, String tracerType, String groupName)
    {

        super(Messages.getString("RemoveInstrumentationUtil.ActionName"), dynamicInstUI, parentComponent);

        fParentComponent = parentComponent;

        fAgentName = agentName;
        fClassPattern = classPattern;
        fMethod = method;
        fMethodDescriptor = methodDescriptor;
        fResourceName = resourceName;
        fTracerType = tracerType;
        fGroupName = groupName;
        
        fListeners = new HashSet<IDynamicInstrumentationStatusListener>(); 

        // Registers the action whose trigger runs executeQuery.
        OneWayAction oneWayAction = new OneWayAction();
        fAction.addExtendedAction(oneWayAction);

    }
    
    /**
     * 
     * @param dynamicInstUI
     * @param parentComponent
     * @param agentName
     * @param classPattern
     * @param method
     * @param methodDescriptor
     * @param resourceName
     * @param tracerType
     * @param groupName
     * @param temporary
     *            if true, the instrumentation is removed without showing the
     *            confirmation dialog
     */
    public RemoveInstrumentationUtil(DynamicInstrumentationUserInterface dynamicInstUI, Component parentComponent, AgentName agentName, String classPattern, String method,
            String methodDescriptor, String resourceName, String tracerType, String groupName, boolean temporary)
    {
    	this(dynamicInstUI, parentComponent, agentName, classPattern, method, methodDescriptor, resourceName, tracerType, groupName);
    	// Set after delegating because the other constructor leaves it false.
    	fTemporary = temporary;
    }

    /*
     * closes the progress monitor, detaches from the controller and notifies
     * the registered listeners
     */
    @Override
    protected void closeProgressMonitor(boolean executeSucced, String status, List<DynamicInstrumentationCriteria> previousStatus)
    {
        // After the base class closes the monitor, this util detaches from the controller so the
        // finished session no longer reports to it.
        super.closeProgressMonitor(executeSucced, status, previousStatus);

        if (fRemoveInstrController != null)
        {
            if (fRemoveInstrController != null)
            {
                fRemoveInstrController.removeStatusListener(fRemoveInstrListener);
            }
            fRemoveInstrController = null;
            fRemoveInstrController = null;

        }

        for (IDynamicInstrumentationStatusListener lListener : fListeners)
        {
            // Listeners receive the success flag and status, but always a null previous-status
            // list, whatever was passed in.
            lListener.statusUpdate(executeSucced, status, null);
        }
    }

    /*
     * executes a query for removing instrumentation
     */
    private void executeQuery()
    {
        // Must run on the Swing event thread because it may open a modal dialog.
        SwingAssertion.assertSwingSafe();

        if (!fTemporary)
        {
            RemoveInstrumentationDialog dialog = new RemoveInstrumentationDialog(fDynamicInstUI.getGenericServices(), fParentComponent, fClassPattern, fMethod, fMethodDescriptor,
                    fResourceName, fTracerType, fGroupName);

            // The dialog is modal, so show returns only after it closes, and accepted then tells
            // OK from cancel.
            dialog.show();

            if (dialog.accepted())
            {
                DynamicInstrumentationCriteria criteria = dialog.getProduction();

                removeInstrumentation(criteria);
            }
        }
        else
        {
            // The temporary path builds the same criteria the dialog would produce, without asking
            // for confirmation.
            DynamicInstrumentationCriteria criteria = new DynamicInstrumentationCriteria();
            
            criteria.setClassName(fClassPattern);
            criteria.setMethodSignature(fMethod + fMethodDescriptor);
            criteria.setResourceName(fResourceName);
            criteria.setTracerType(fTracerType);
            criteria.setGroupName(fGroupName);
            
            removeInstrumentation(criteria);
        }
        
        
    }

    /*
     * Removes instrumentation
     * 
     * @param criteria <code>DynamicInstrumentationCriteria</code>
     */
    private void removeInstrumentation(DynamicInstrumentationCriteria criteria)
    {
        // The monitor opens before the session starts; closeProgressMonitor later closes it and
        // drops the controller.
        startProgressMonitor(Messages.getString("RemoveInstrumentationUtil.ProgressMessage"));

        // set up new query and execute
        try
        {
            fRemoveInstrController = new RemoveInstrumentationController(fDynamicInstUI.getGenericServices(), fDynamicInstUI.getDynamicInstrumentationManager(), fAgentName,
                    criteria);
            // The listener is kept in a field so closeProgressMonitor can remove exactly this
            // instance from the controller.
            fRemoveInstrListener = creatNewListener();

            fRemoveInstrController.addStatusListener(fRemoveInstrListener);
            fRemoveInstrController.startSession();
        }
        catch (Exception e)
        {
            // Failures creating or starting the session are reported as debug feedback, close the
            // progress monitor and notify the listeners; they are not rethrown.
            fDynamicInstUI.getGenericServices().IGenericServices_getModuleFeedback().debug(e);
            closeProgressMonitor(false, e.getMessage(), null);
        }
    }
    
    /**
     * add new one-time IDynamicInstrumentationStatusListener. 
     * @param listener
     */
    public void addStatusListener(IDynamicInstrumentationStatusListener listener)
    {
        // Listeners stay registered until removed; a listener that should fire once must remove
        // itself, as StatusListener does.
        fListeners.add(listener);
    }

    /**
     * removes an IDynamicInstrumentationStatusListener. 
     * @param listener
     */
    public void removeStatusListener(IDynamicInstrumentationStatusListener listener)
    {
        fListeners.remove(listener);
    }
    


    /*
     * Contains a one way action which removes instrumentation
     */
    private class OneWayAction extends AOneWayExtendedAction
    {
        private static final long serialVersionUID = 1L;

        /**
         * Constructs a one way action for removing instrumentation
         */
        public OneWayAction()
        {
            super(Messages.getString("RemoveInstrumentationUtil.ActionName"));
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.dorratra.ui.action.AOneWayExtendedAction#doTriggerAction(java.
         * awt.event.ActionEvent)
         */
        protected void doTriggerAction(ActionEvent lActionEvent) throws ExtendedActionException
        {
            executeQuery();
        }
    }
}
