package com.dorratra.introscope.console.thornhill.ui.util;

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
 * A modal dialog with Apply, Continue and Update buttons. Each button runs its action and then
 * closes the dialog. Afterwards, getApplyOccurred reports whether Apply was the path taken.
 */
public class EditorApplyContinueOrUpdateDialog
	extends WilyJDialog
	implements KCoreCommonStringsKeys, KThornhillConsoleStringsKeys, KWilyUserInterfaceConstants
{
	/**
	 * Problems in the Apply action are reported through these services as passed in. Continue and
	 * Update report through getGenericServices() instead.
	 */
	private IGenericServices fNonOverriddenGenericServices;
	private boolean fApplyOccurred;
	
	public EditorApplyContinueOrUpdateDialog(
		IGenericServices genericServices, 
		JComponent parentComponent, 
		IExtendedAction rawApplyAction, 
		IExtendedAction continueAction, 
		IExtendedAction	updateAction)
	{
		//	Do this standard Swing-component prefix to Super's Constructor
		super(genericServices, parentComponent,
			  genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(
					"EditorApplyContinueOrUpdateDialogTitle"), true); //$NON-NLS-1$

		fNonOverriddenGenericServices = genericServices;
		
		// Only SetApplyOccurredAction sets the flag back to true. Continue, Update or closing the
		// window leave it false.
		setApplyOccurred(false);
		initUI(rawApplyAction, continueAction, updateAction);
	}
	
	private IGenericServices getNonOverriddenGenericServices()
	{
		return fNonOverriddenGenericServices;
	}
	
	/**
	 * In the Apply chain, the flag action sits after the apply action and before the close. The
	 * flag therefore records that apply was run, and is set before the dialog disappears.
	 */
	private void initUI(IExtendedAction rawApplyAction, IExtendedAction continueAction, 
						IExtendedAction updateAction)
	{
		JPanel contentPane = new JPanel();
					
		//	Main prompt/help text of dialog
		String prompt = getStringLocalizer().IStringLocalizer_getLocalizedString(
			"EditorApplyContinueOrUpdateDialogPrompt"); //$NON-NLS-1$
		WilyMultiLineLabel promptComponent = new WilyMultiLineLabel(prompt);
					
		//	Basic configuration
		contentPane.setBorder(kStandardDialogBorder);
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
				
		//	Create a message panel at the top that includes the "warning" dialog icon and the prompt
		JPanel messagePanel = new JPanel();
		messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.X_AXIS));
	
		JComponent iconComponent = WilyUIUtilities.getStandardWarningIconComponent();
		//	Make the top of the icon line up with the top of the prompt text
		iconComponent.setAlignmentY(0.0f);		
		promptComponent.setAlignmentY(0.0f);
		
		messagePanel.add(iconComponent);
		// Fixed 5-pixel gap between the warning icon and the prompt.
		messagePanel.add(Box.createHorizontalStrut(5));
		messagePanel.add(promptComponent);
		
		//	Align the message panel with the buttons panel
		messagePanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
						
		// Under the Y_AXIS BoxLayout, children line up by alignmentX. The message panel and the
		// buttons panel both use RIGHT_ALIGNMENT, so their right edges match.
		contentPane.add(messagePanel);
		
		//	Supply a navigation cluster with the right buttons		
		
		//	First, the "Apply & Close" button
		CompoundExtendedAction applyAndCloseAction = new CompoundExtendedAction();
		
		//	Execute the Apply action
		applyAndCloseAction.addExtendedAction(rawApplyAction);
		//	Update the flag indicated whether "Apply" was successful to true
		applyAndCloseAction.addExtendedAction(new SetApplyOccurredAction());		
		//	Make this dialog disappear
		applyAndCloseAction.addExtendedAction(getAtomicCloseAction());
				
		//	Create a button to activate the action
		JButton applyAndCloseButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString(
			"Apply")); //$NON-NLS-1$
		
		//	Make the button activate the action:
		
		//	Create a variant of the compound action that will report any problems that happen when performing the action:
		IExtendedAction reportingApplyAndCloseAction =
			WilyUIUtilities.makeMonitoredReportingAction(
				(IExtendedAction) applyAndCloseAction, getNonOverriddenGenericServices(), applyAndCloseButton);
		//	Attach the action to the button.  This sets various button state, and also sets up a listener to keep the state up to date
		WilyUIUtilities.setActionForButton(reportingApplyAndCloseAction, applyAndCloseButton);
		//	Set the button as the default so that pressing "RETURN" activates the button
		getRootPane().setDefaultButton(applyAndCloseButton);
				
		
		//	Second, the "Continue & Close" button
		CompoundExtendedAction continueAndCloseAction = new CompoundExtendedAction();
		
		//	Execute the Continue action
		continueAndCloseAction.addExtendedAction(continueAction);
		//	Make this dialog disappear
		continueAndCloseAction.addExtendedAction(getAtomicCloseAction());
				
		//	Create a button to activate the action
		JButton continueAndCloseButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString(
			"ContinueButtonTitle")); //$NON-NLS-1$
		
		//	Make the button activate the action:
		
		//	Create a variant of the compound action that will report any problems that happen when performing the action:
		IExtendedAction reportingContinueAndCloseAction = 
			WilyUIUtilities.makeMonitoredReportingAction(
				(IExtendedAction) continueAndCloseAction, getGenericServices(), continueAndCloseButton);
		//	Attach the action to the button.  This sets various button state, and also sets up a listener to keep the state up to date
		WilyUIUtilities.setActionForButton(reportingContinueAndCloseAction, continueAndCloseButton);


		//	Third, the "Update & Close" button
		CompoundExtendedAction udpateAndCloseAction = new CompoundExtendedAction();
		
		//	Execute the Update action
		udpateAndCloseAction.addExtendedAction(updateAction);
		//	Make this dialog disappear
		udpateAndCloseAction.addExtendedAction(getAtomicCloseAction());
				
		//	Create a button to activate the action
		JButton udpateAndCloseButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString(
			"UpdateButtonTitle")); //$NON-NLS-1$
		
		//	Make the button activate the action:
		
		//	Create a variant of the compound action that will report any problems that happen when performing the action:
		IExtendedAction reportingUdpateAndCloseAction = 
			WilyUIUtilities.makeMonitoredReportingAction(
				(IExtendedAction) udpateAndCloseAction, getGenericServices(), udpateAndCloseButton);
		//	Attach the action to the button.  This sets various button state, and also sets up a listener to keep the state up to date
		WilyUIUtilities.setActionForButton(reportingUdpateAndCloseAction, udpateAndCloseButton);

		
		// Finally, put the buttons in a panel together
		
		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		// Buttons run left to right as Apply, Continue, Update. Only Apply is the default button
		// bound to Return.
		buttonsPanel.add(applyAndCloseButton);
		buttonsPanel.add(continueAndCloseButton);
		buttonsPanel.add(udpateAndCloseButton);
		buttonsPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		
		contentPane.add(buttonsPanel);
				
		setContentPane(contentPane);
	}
	
	private void setApplyOccurred(boolean applyOccurred)
	{
		fApplyOccurred = applyOccurred;
	}
	
	public boolean getApplyOccurred()
	{
		return fApplyOccurred;
	}
	
	/**
	 * Not static, so that triggering it sets the flag on the enclosing dialog.
	 */
	private class SetApplyOccurredAction extends AOneWayExtendedAction
	{
		private static final long serialVersionUID = -3601746437246776962L;

		public void doTriggerAction(ActionEvent actionEvent)
		{
			setApplyOccurred(true);
		}
	}
				
	/**
	 * Must run on the Swing thread. Returns true only if the Apply button's chain set the flag.
	 */
	public static boolean promptForEditorApplyContinueOrUpdate(IGenericServices genericServices, 
		JComponent parentComponent, IExtendedAction rawApplyAction, IExtendedAction continueAction, 
		IExtendedAction updateAction)
	{
		SwingAssertion.assertSwingSafe();
		
		EditorApplyContinueOrUpdateDialog dialog = 
			new EditorApplyContinueOrUpdateDialog(
				genericServices, parentComponent, rawApplyAction, continueAction, 
				updateAction);
		dialog.pack();
		// The dialog is modal, so this blocks until it closes, and the flag read below is final.
		dialog.show();
		return dialog.getApplyOccurred();
	}
}
