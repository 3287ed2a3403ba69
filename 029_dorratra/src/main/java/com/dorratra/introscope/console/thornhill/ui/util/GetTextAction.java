/*
 * Asks the user for a line of text when triggered and exposes it as the action's product.
 * doTriggerAction opens an input dialog over the component that fired the event. It stores the
 * answer in fText and marks the action cancelled when the answer is null.
 * IExtendedAction_getProduct then returns that stored text.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;

class GetTextAction extends AOneWayExtendedAction
{
    /**
     * Serializable ID.
     */
    private static final long serialVersionUID = -3474520705151783666L;

    /**
     * Services.
     */
    private IGenericServices fGenericServices;

    private String fMessage;
    private String fText;

    public GetTextAction(IGenericServices ps, JFrame hostingFrame, String message)
    {
        super("GetTextAction");
        setIsProducer(true);
        fGenericServices = ps;
        fMessage = message;
    }

    private IGenericServices getGenericServices()
    {
        return fGenericServices;
    }

    /**
     * This method will perform the action when invoked.
     */
    public void doTriggerAction(ActionEvent actionEvent)
    {
        // The event source must be a JComponent, or this cast throws ClassCastException.
        GetTextFromUser((JComponent)actionEvent.getSource());
    }

    /**
     * Return the text produced by this extended action.
     */
    public Object IExtendedAction_getProduct()
    {
        return fText;
    }

    /**
     * Prompt the user for text.
     */
    private void GetTextFromUser(JComponent component)
    {
        SwingAssertion.assertSwingSafe();
        
        fText = WilyJDialog.showInputDialog(getGenericServices(), component, fMessage);

        // A null answer from the input dialog marks the action as cancelled.
        setCancelled(fText == null);
    }
}
