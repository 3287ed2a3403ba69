/*
 * Wraps a raw editor apply action and intercepts one kind of failure. When applying throws an
 * ExtendedActionException whose root is an illegal descriptor change, the user is prompted to
 * choose between the continue and update actions instead of receiving the error. Any other
 * exception is rethrown unchanged. The two extra actions belong to the wrapper and are torn down
 * with it.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.spec.server.descriptor.ESEIllegalDescriptorChangeException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.AExtendedActionWrapper;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

class SmartErrorHandlingEditorApplyWrapper extends AExtendedActionWrapper
{
    private static final long serialVersionUID = -9031335019787089546L;

    private IGenericServices fGenericServices;
    
    private JComponent fParentComponent;
    private IExtendedAction fContinueAction;
    private IExtendedAction fUpdateAction;

    public SmartErrorHandlingEditorApplyWrapper(
        IGenericServices genericServices, JComponent parentComponent, 
        IExtendedAction rawApplyAction,
        IExtendedAction continueAction, IExtendedAction updateAction)
    {
        super(rawApplyAction);
        fGenericServices = genericServices;
        fParentComponent = parentComponent;
        fContinueAction = continueAction;
        fUpdateAction = updateAction;
    }
    
    public void doTearDown()
    {
        // The continue and update actions are torn down before the superclass teardown runs.
        fContinueAction.IExtendedAction_tearDown();
        fUpdateAction.IExtendedAction_tearDown();
        super.doTearDown();
    }
    
    protected void doTriggerAction(ActionEvent actionEvent)
        throws ExtendedActionException
    {
        try
        {
            getWrappedExtendedAction().IExtendedAction_triggerAction(actionEvent);
        }
        catch (ExtendedActionException eae)
        {
            // The root exception is tested rather than the caught exception itself, because the
            // descriptor change error arrives wrapped inside it.
            if ((Object) eae.getRootException() instanceof ESEIllegalDescriptorChangeException)
            {
                // illegal descriptor change: ask the user whether to continue or update
                boolean applyOccurred = EditorApplyContinueOrUpdateDialog.promptForEditorApplyContinueOrUpdate(
                    fGenericServices, fParentComponent, 
                    getWrappedExtendedAction(), fContinueAction, fUpdateAction);
                // if no apply happened, the action counts as cancelled
                setCancelled(!applyOccurred);
            }
            else
            {
                throw eae;
            }
        }
    }
}
