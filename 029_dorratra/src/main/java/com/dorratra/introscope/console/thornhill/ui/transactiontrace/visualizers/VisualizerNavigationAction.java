/*
 * Switches the transaction trace view to a chosen viewer and then selects a chosen trace in it.
 * Both targets are kept in mutable fields that can be replaced after construction. Triggering the
 * action does nothing if either target is null.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;

import java.awt.event.ActionEvent;

public class VisualizerNavigationAction extends AOneWayExtendedAction
{
    private static final long serialVersionUID = 3843894992223492321L;

    private ATransactionTraceViewer fTransactionTraceViewer;
    private TransactionTraceData fTransactionTraceData;

    public VisualizerNavigationAction(ATransactionTraceViewer theViewer,
                                      TransactionTraceData theTransactionTraceData)
    {
        fTransactionTraceViewer = theViewer;
        fTransactionTraceData = theTransactionTraceData;
    }

    public void setTransactionTraceData(TransactionTraceData theTransactionTraceData)
    {
        this.fTransactionTraceData = theTransactionTraceData;
    }

    public TransactionTraceData getTransactionTraceData()
    {
        return fTransactionTraceData;
    }

    public void setTransactionTraceViewer(
            ATransactionTraceViewer theTransactionTraceViewer)
    {
        this.fTransactionTraceViewer = theTransactionTraceViewer;
    }

    public ATransactionTraceViewer getTransactionTraceViewer()
    {
        return fTransactionTraceViewer;
    }

    /**
     * The viewer is made the controller's selected component before selectTrace is called, so the
     * trace is selected in the viewer that is now shown.
     */
    protected void doTriggerAction(ActionEvent actionEvent)throws ExtendedActionException
    {
        if(fTransactionTraceViewer != null && fTransactionTraceData != null)
        {
            fTransactionTraceViewer.getTransactionTraceViewController().setSelectedComponent(fTransactionTraceViewer);
            fTransactionTraceViewer.selectTrace(fTransactionTraceData);
        }
    }
}
