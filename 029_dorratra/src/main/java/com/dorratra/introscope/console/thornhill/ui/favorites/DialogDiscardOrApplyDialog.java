/*
 * Shows a modal prompt with a warning icon and three buttons, Apply, Discard and Cancel, and tells
 * the caller which path was taken. promptForDialogDiscardOrApply builds the dialog, packs it,
 * blocks on show() until it closes, then reads the cancel flag. That flag starts true in the
 * constructor and is cleared only by the Apply and Discard chains. Each of those chains runs the
 * caller's action, then clears the flag, then closes. Cancel, and any close that bypasses those
 * chains, therefore reports true.
 */
package com.dorratra.introscope.console.thornhill.ui.favorites;

import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.WilyMultiLineLabel;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Modal dialog asking whether to apply or discard changes, or to cancel.
 */
public class DialogDiscardOrApplyDialog extends WilyJDialog
implements
KCoreCommonStringsKeys,
KThornhillConsoleStringsKeys,
KWilyUserInterfaceConstants {
    //////
    // Members
    //

    private IGenericServices fNonOverriddenGenericServices;
    /**
     * True means the user did not finish with Apply or Discard; the static prompt reads it after
     * the modal show returns.
     */
    private boolean fCancelOccurred;

    //////
    // Constructors
    //

    /**
     * Create a modal DialogDiscardOrApplyDialog with the given apply and
     * discard actions. Until apply or discard is chosen, the dialog counts
     * as cancelled.
     */
    public DialogDiscardOrApplyDialog(IGenericServices genericServices, Component parentComponent, IExtendedAction rawApplyAction, IExtendedAction discardAction) {
        // The final true argument matches the modal behaviour that lets
        // promptForDialogDiscardOrApply block on show().
        super(genericServices, parentComponent, genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("DialogApplyOrDiscardDialogTitle"), true);
        fNonOverriddenGenericServices = genericServices;
        // Set before any button exists, so a dialog closed without Apply or Discard already
        // reports a cancel.
        setCancelOccurred(true);
        initUI(rawApplyAction, discardAction);
    }

    //////
    // Accessing
    //

    private IGenericServices getNonOverriddenGenericServices() {
        return fNonOverriddenGenericServices;
    }

    //////
    // Gui init
    //

    /**
     * Initialize the gui
     */
    private void initUI(IExtendedAction rawApplyAction, IExtendedAction discardAction) {
        ////////////////////////////////////////////////////////////////////////
        // Content panel
        //////////////
        JPanel contentPane = new JPanel();
        // Create prompt
        String prompt = getStringLocalizer().IStringLocalizer_getLocalizedString("DialogApplyOrDiscardDialogPrompt");
        WilyMultiLineLabel promptComponent = new WilyMultiLineLabel(prompt);
        // Pack everything up
        contentPane.setBorder(kStandardDialogBorder);
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
        JPanel messagePanel = new JPanel();
        messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.X_AXIS));
        JComponent iconComponent = WilyUIUtilities.getStandardWarningIconComponent();
        // The icon and the prompt are both top-aligned, so a multi-line prompt extends downward
        // beside the icon instead of centring against it.
        iconComponent.setAlignmentY(TOP_ALIGNMENT);
        promptComponent.setAlignmentY(TOP_ALIGNMENT);
        messagePanel.add(iconComponent);
        messagePanel.add(Box.createHorizontalStrut(5));
        messagePanel.add(promptComponent);
        // RIGHT_ALIGNMENT on both rows of the vertical BoxLayout keeps them on a common edge;
        // differing alignments would offset one row from the other.
        messagePanel.setAlignmentX(RIGHT_ALIGNMENT);
        contentPane.add(messagePanel);
        ////////////////////////////////////////////////////////////////////////

        ////////////////////////////////////////////////////////////////////////
        // Apply item
        //////////////
        CompoundExtendedAction applyAndCloseAction = new CompoundExtendedAction();
        // Order matters: the caller's apply action runs first, the cancel flag is cleared second
        // and closing comes last, so the dialog is not hidden before the apply step runs.
        applyAndCloseAction.addExtendedAction(rawApplyAction);
        applyAndCloseAction.addExtendedAction(new SetCancelDidntOccurredAction());
        applyAndCloseAction.addExtendedAction(getAtomicCloseAction());

        JButton applyAndCloseButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("Apply"));
        // The apply button reports through the services object passed to the constructor, kept in
        // fNonOverriddenGenericServices, while the discard and cancel buttons use
        // getGenericServices().
        IExtendedAction reportingApplyAndCloseAction = WilyUIUtilities.makeMonitoredReportingAction(applyAndCloseAction, getNonOverriddenGenericServices(), applyAndCloseButton);

        WilyUIUtilities.setActionForButton(reportingApplyAndCloseAction, applyAndCloseButton);
        // Pressing Enter in the dialog triggers Apply, which both applies the changes and closes
        // the dialog.
        getRootPane().setDefaultButton(applyAndCloseButton);
        ////////////////////////////////////////////////////////////////////////

        ////////////////////////////////////////////////////////////////////////
        // Discard
        //////////////
        CompoundExtendedAction discardAndCloseAction = new CompoundExtendedAction();
        // This is the same three-step chain as Apply, but it runs the caller's discard action, so
        // Discard also makes getCancelOccurred return false.
        discardAndCloseAction.addExtendedAction(discardAction);
        discardAndCloseAction.addExtendedAction(new SetCancelDidntOccurredAction());
        discardAndCloseAction.addExtendedAction(getAtomicCloseAction());

        JButton continueAndCloseButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("DiscardButtonTitle"));
        IExtendedAction reportingContinueAndCloseAction = WilyUIUtilities.makeMonitoredReportingAction(discardAndCloseAction, getGenericServices(), continueAndCloseButton);

        WilyUIUtilities.setActionForButton(reportingContinueAndCloseAction, continueAndCloseButton);
        ////////////////////////////////////////////////////////////////////////

        ////////////////////////////////////////////////////////////////////////
        // Cancel
        //////////////
        CompoundExtendedAction cancelAndCloseAction = new CompoundExtendedAction();
        // Cancel only closes and never clears the flag, so the constructor's true remains.
        cancelAndCloseAction.addExtendedAction(getAtomicCloseAction());
        JButton cancelAndCloseButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("Cancel"));
        IExtendedAction reportingCancelAndCloseAction = WilyUIUtilities.makeMonitoredReportingAction(cancelAndCloseAction, getGenericServices(), cancelAndCloseButton);
        WilyUIUtilities.setActionForButton(reportingCancelAndCloseAction, cancelAndCloseButton);
        ////////////////////////////////////////////////////////////////////////

        ////////////////////////////////////////////////////////////////////////
        // Buttons
        //////////////
        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // The buttons appear left to right as Apply, Discard, Cancel, and the FlowLayout pushes
        // them to the right edge.
        buttonsPanel.add(applyAndCloseButton);
        buttonsPanel.add(continueAndCloseButton);
        buttonsPanel.add(cancelAndCloseButton);
        buttonsPanel.setAlignmentX(RIGHT_ALIGNMENT);
        contentPane.add(buttonsPanel);
        ////////////////////////////////////////////////////////////////////////
        setContentPane(contentPane);
    }

    private void setCancelOccurred(boolean cancelOccurred) {
        fCancelOccurred = cancelOccurred;
    }

    public boolean getCancelOccurred() {
        return fCancelOccurred;
    }

    //////
    // Extended actions
    //

    private class SetCancelDidntOccurredAction extends AOneWayExtendedAction {
        private static final long serialVersionUID = -2381447642406488121L;

		/**
		 * Reaches the outer dialog through DialogDiscardOrApplyDialog.this; it is added only to
		 * the Apply and Discard chains.
		 */
		public void doTriggerAction(ActionEvent actionEvent) {
            DialogDiscardOrApplyDialog.this.setCancelOccurred(false);
        }
    }

    //////
    // Static interface
    //

    public static boolean promptForDialogDiscardOrApply(IGenericServices genericServices, Component parentComponent, IExtendedAction rawApplyAction, IExtendedAction discardAction) {
        // Runs the SwingAssertion check before any component is built, because this call both
        // creates and shows the dialog.
        SwingAssertion.assertSwingSafe();
        DialogDiscardOrApplyDialog dialog = new DialogDiscardOrApplyDialog(genericServices, parentComponent, rawApplyAction, discardAction);
        // pack sizes the dialog to its contents' preferred sizes before it is shown.
        dialog.pack();

        // The following will show the dialog and wait for completion
        dialog.show();

        // Returns true for Cancel or any other close without Apply or Discard, and false once one
        // of those chains has run its flag-clearing step.
        return dialog.getCancelOccurred();
    }
}
