/*
 * Modal confirmation dialog for adding temporary instrumentation to every method called by one
 * calling method. It shows a message naming the calling class and method, with OK and Cancel
 * buttons. Each call to getProduction builds a TEMPORARY_ALL criteria from the stored names,
 * descriptor and resource. The dialog registers a listener on the given TransactionTraceController
 * in its constructor; when that session stops or expires, the listener disables OK so the request
 * can no longer be accepted. The dialog validates itself, and its validation never fails.
 */
package com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation;

import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationCriteria;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.ITransactionTraceControllerListener;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyFixedWidthMultiLineLabel;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.ui.swing.WilyBorderFactory;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * Produces a DynamicInstrumentationCriteria and is its own IValidatable.
 */
public class TemporaryInstrumentAllCalledMethodsDialog
    extends AValidatableProducingModalDialog<DynamicInstrumentationCriteria>
    implements KThornhillUserInterfaceConstants, IValidatable {

    /**
     * Fixed pixel width of both message labels, so long text wraps instead of widening the dialog.
     */
    private static final int    kMessageWidth      = 400;
    
    // Member variables
    private String              fCallingClassName;
    /**
     * fCallingMethod holds the method name and fCallingMethodDescriptor its descriptor;
     * getProduction joins the two. fResourceName is passed through unchanged.
     */
    private String              fCallingMethod;
    private String              fCallingMethodDescriptor;
    private String              fResourceName;
    
    /**
     * Kept as fields so the controller listener can disable OK, and so both buttons can be given
     * the same size.
     */
    private JButton             fOkButton;
    private JButton             fCancelButton;
    
    /**
     * The trace session whose stop or expiry disables OK; the listener field keeps the instance
     * that was registered on it.
     */
    private TransactionTraceController fTransactionTraceController;
    private TransactionTraceControllerListener fTransactionTraceControllerListener;
    
   /**
    * Constructor
    */
    protected TemporaryInstrumentAllCalledMethodsDialog(IGenericServices pModuleFeedbackController,
                                       Component pParentComponent, String callingClassName, String callingMethod, String callingMethodDescriptor, String resourceName,
                                       TransactionTraceController controller) 
    {
        super(pModuleFeedbackController, pParentComponent, Messages.getString("TemporaryInstrumentAllCalledMethodsDialog.AddTempInstrumentation")); //$NON-NLS-1$
        
        fCallingClassName = callingClassName;
        fCallingMethod = callingMethod;
        fCallingMethodDescriptor = callingMethodDescriptor;
        fResourceName = resourceName;
        
        fTransactionTraceController = controller;
        fTransactionTraceControllerListener = new TransactionTraceControllerListener();
        fTransactionTraceController.addTransactionTraceControllerListener(fTransactionTraceControllerListener);
        
        // Builds the UI last, after the fields that configurePropertiesPanel reads have been set.
        initUI();
    }
    
   /**
    * Create the UI
    */
    private void initUI() 
    {
        JPanel dialogPanel = new JPanel(new GridBagLayout());
        dialogPanel.setBorder(WilyBorderFactory.createDefaultBorder());

        JPanel firstPanel = configurePropertiesPanel();
        JPanel secondPanel = configureButtonsPanel();

        // Three rows: message panel, separator, buttons. The separator has zero vertical weight,
        // so only the two panels share extra height.
        dialogPanel.add(firstPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH, new Insets(6, 6, 3, 3), 0, 0));
        dialogPanel.add(new JSeparator(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, new Insets(6, 6, 3, 3), 0, 0));
        dialogPanel.add(secondPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH, new Insets(6, 6, 3, 3), 0, 0));

        setContentPane(dialogPanel);

        // pack() lays out the content first, and the dialog is then sized to its preferred size.
        pack();
        setSize(getPreferredSize());
    }
    
    private JPanel configurePropertiesPanel() 
    {
        JPanel result = new JPanel(new GridBagLayout());
        result.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        
        // MessageFormat fills the class name as argument 0 and the method name as argument 1 of
        // the localized text.
        String instrumentationMessage = MessageFormat.format(Messages.getString("TemporaryInstrumentAllCalledMethodsDialog.TempInstrumentationInfo"), fCallingClassName, fCallingMethod);
        WilyFixedWidthMultiLineLabel firstLabel = new WilyFixedWidthMultiLineLabel(instrumentationMessage, kMessageWidth);
        result.add(firstLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH, new Insets(6, 6, 3, 3), 0, 0));
        
        String conformationMessage = Messages.getString("TemporaryInstrumentAllCalledMethodsDialog.AreYouSure");
        WilyFixedWidthMultiLineLabel secondLabel = new WilyFixedWidthMultiLineLabel(conformationMessage, kMessageWidth);
        result.add(secondLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH, new Insets(6, 6, 3, 3), 0, 0));
        
        return result;
    }
    
    private JPanel configureButtonsPanel() 
    {
        JPanel result = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        result.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        fOkButton = new JButton(Messages.getString("TemporaryInstrumentAllCalledMethodsDialog.OKButton")); //$NON-NLS-1$
        fOkButton.setMargin(new Insets(2, 2, 2, 2));
        // OK runs the base class's validate-and-accept action with the dialog title. Because it is
        // also the default button, Enter triggers it.
        fOkButton.addActionListener(getValidateAndAcceptAction(getTitle(), null));
        
        getRootPane().setDefaultButton(fOkButton);
        
        fCancelButton = new JButton(Messages.getString("TemporaryInstrumentAllCalledMethodsDialog.CancelButton")); //$NON-NLS-1$
        fCancelButton.setMargin(new Insets(2, 2, 2, 2));
        fCancelButton.addActionListener(getCancelAction());
        
        Dimension okDim = fOkButton.getPreferredSize();
        Dimension cancelDim = fCancelButton.getPreferredSize();
        // Both buttons get the same size: twice the wider width and the taller height. For OK at
        // 50x25 and Cancel at 70x24, both become 140x25.
        int widestX = (okDim.width > cancelDim.width) ? okDim.width : cancelDim.width;
        int highestY = (okDim.height > cancelDim.height) ? okDim.height : cancelDim.height;
        Dimension bestDim = new Dimension(widestX * 2, highestY);
        fOkButton.setPreferredSize(bestDim);
        fCancelButton.setPreferredSize(bestDim);

        result.add(fOkButton);
        result.add(fCancelButton);

        return result;
    }
    
    /**
     * Returns a new criteria on every call. The signature is the method name followed by its
     * descriptor, so run and ()V give run()V.
     */
    public DynamicInstrumentationCriteria getProduction() 
    {
        DynamicInstrumentationCriteria result = new DynamicInstrumentationCriteria();
        result.setCallingClassName(fCallingClassName);
        result.setCallingMethodSignature(fCallingMethod + fCallingMethodDescriptor);
        result.setInstrumentationType(DynamicInstrumentationCriteria.InstrumentationType.TEMPORARY_ALL);
        result.setResourceName(fResourceName);
    
        return result;
    }
  
    protected IValidatable getValidatable() 
    {
        // validate returns normally in both forms, so validation never blocks acceptance.
        return this;
    }

   /**
    * Inherit JavaDoc from interface.
    */
    public void IValidatable_validate() throws ValidationException {
        // nothing to validate
    }

   /**
    * Inherit JavaDoc from interface.
    */
    public void IValidatable_validate(int pValidationFlags) throws ValidationException {
        // nothing to validate
    }

   /**
    * Controller Listener class
    */
    private class TransactionTraceControllerListener implements ITransactionTraceControllerListener
    {
       /**
        * @see com.dorratra.introscope.console.thornhill.manager.transactiontrace.ITransactionTraceControllerListener#ITransactionTraceControllerListener_sessionStarted(TransactionTraceController)
        */
        public void ITransactionTraceControllerListener_sessionStarted(TransactionTraceController pController)
        {
            // Do Nothing
        }

       /**
        * Disable the OK button when the controller's session expires
        * 
        * @see com.dorratra.introscope.console.thornhill.manager.transactiontrace.ITransactionTraceControllerListener#ITransactionTraceControllerListener_sessionExpired(TransactionTraceController)
        */
        public void ITransactionTraceControllerListener_sessionExpired(TransactionTraceController pController)
        {
            // Once disabled, OK stays off, because nothing in this dialog enables it again;
            // sessionStarted does nothing.
            fOkButton.setEnabled(false);
        }

       /**
        * @see com.dorratra.introscope.console.thornhill.manager.transactiontrace.ITransactionTraceControllerListener#ITransactionTraceControllerListener_sessionRunning(TransactionTraceController, long)
        */
        public void ITransactionTraceControllerListener_sessionRunning(TransactionTraceController pController, long pTimeRemainingMillis)
        {
            // Only checks that this callback runs on the Swing thread.
            SwingAssertion.assertSwingSafe();
            // Do nothing
        }

       /**
        * Disable the OK button when the controller's session stops
        * 
        * @see com.dorratra.introscope.console.thornhill.manager.transactiontrace.ITransactionTraceControllerListener#ITransactionTraceControllerListener_sessionStopped(TransactionTraceController)
        */
        public void ITransactionTraceControllerListener_sessionStopped(TransactionTraceController pController)
        {
            // A stopped session disables OK in the same way as an expired one.
            fOkButton.setEnabled(false);
        }
    }

}
