/*
 * Shows a single checkbox that mirrors the TTThresholdDontAsk user property and lets the user edit
 * it as one tab of the preferences panel. setFromUserProperties copies the stored boolean into the
 * checkbox, and saveToUserProperties copies the checkbox back. The two state-saver methods store
 * and restore only the checkbox's own state under a prefixed key, so a containing panel can
 * snapshot the tab and later revert it. updatePreferenceDisplay pushes a property change made
 * elsewhere into the checkbox on the Swing event thread. Validation has no rules, so it never
 * rejects input.
 */
package com.dorratra.introscope.console.thornhill.ui.prefs;

import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserProperties;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.util.ThornhillStateHelper;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.ValidateAction;
import com.dorratra.ui.swing.ExtendedJCheckBox;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.KValidationConstants;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.SwingUtilities;

/**
 * This class displays and captures TT related user preferences
 * 
 */
public class TransactionTracerPreferencesEditor extends APreferencesEditor implements IValidatable, KValidationConstants, KThornhillConsoleStringsKeys, KWilyUserInterfaceConstants
{
	private static final long serialVersionUID = 9105430329417861232L;

	/**
	 * Base of every state key this editor writes. Together with the caller's prefix it keeps this
	 * checkbox's entry apart from other editors that share the same map; with an empty caller
	 * prefix the key is this string followed by "ThresholdDontAskPrefix_".
	 */
	private static final String kTTPreferencesEditorPanelStatePrefix = "TTPreferencesEditorPanelStatePrefix_"; //$NON-NLS-1$

	/** State key prefix for the threshold checkbox. */
	private static final String kThresholdDontAskPrefix = kTTPreferencesEditorPanelStatePrefix + "ThresholdDontAskPrefix_"; //$NON-NLS-1$

	private IGenericServices fGenericServices;
	private ThornhillUserInterface fThornhillUI;
	
	/**
	 * The only input control on this tab. The constructor creates it through initUI, so it is
	 * non-null once construction finishes; the property accessors below assert this before
	 * touching it.
	 */
	private ExtendedJCheckBox fDontWarnAboutThreshold;
	
	public TransactionTracerPreferencesEditor(IGenericServices genericServices, ThornhillUserInterface thornhillUI)
	{
		fGenericServices = genericServices;
		fThornhillUI = thornhillUI;
		// The checkbox must exist before the panel calls setFromUserProperties or the state-saver
		// methods, so initUI runs inside the constructor.
		initUI();
	}
	
	private IGenericServices getGenericServices()
	{
		return fGenericServices;
	}
	
	private ThornhillUserInterface getThornhillUserInterface()
	{
		return fThornhillUI;
	}
	
    public IStringLocalizer getStringLocalizer()
    {
        return getGenericServices().IGenericServices_getStringLocalizer();
    }
    
    private void initUI()
    {
    	// A vertical box with glue above and below the checkbox centres it vertically and lets the
    	// glue take any extra height.
    	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    	setBorder(kStandardDialogBorder);
    	
    	fDontWarnAboutThreshold = new ExtendedJCheckBox(getStringLocalizer().IStringLocalizer_getLocalizedString("Dont_Warn_On_Threshold")); //$NON-NLS-1$
    	
    	add(Box.createVerticalGlue());
    	add(fDontWarnAboutThreshold);
    	add(Box.createVerticalGlue());
    }
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhill.ui.prefs.APreferencesEditor#setFromUserProperties(com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserProperties)
	 */
	public void setFromUserProperties(ThornhillUserProperties thornhillUserPreferences) throws ServerNotAvailableException
	{
		// The stored boolean becomes the checkbox selection as-is: true shows the box ticked,
		// meaning no threshold warning.
		setTTThresholdDontAsk(thornhillUserPreferences.getTTThresholdDontAsk());
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhill.ui.prefs.APreferencesEditor#saveToUserProperties(com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserProperties)
	 */
	public void saveToUserProperties(ThornhillUserProperties thornhillUserPreferences) throws ServerNotAvailableException, IOException
	{
		// Any ServerNotAvailableException or IOException from the properties store reaches the
		// caller unchanged; UserPreferencesPanel.applyUserPreferences catches both and reports
		// them.
		thornhillUserPreferences.setTTThresholdDontAsk(getTTThresholdDontAsk());
	}
	
	private void setTTThresholdDontAsk(boolean dontAsk)
	{
		Assertion.wilyAssert(fDontWarnAboutThreshold != null, Messages.getString("TransactionTracerPreferencesEditor.NullCheckboxError_Log")); //$NON-NLS-1$
		fDontWarnAboutThreshold.setSelected(dontAsk);
	}

	private boolean getTTThresholdDontAsk()
	{
		Assertion.wilyAssert(fDontWarnAboutThreshold != null, Messages.getString("TransactionTracerPreferencesEditor.NullCheckboxError_Log")); //$NON-NLS-1$
		return fDontWarnAboutThreshold.isSelected();
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhill.ui.prefs.APreferencesEditor#getEditorName()
	 */
	public String getEditorName()
	{
		return getStringLocalizer().IStringLocalizer_getLocalizedString("TT_Preferences_Panel_Name"); //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhill.ui.prefs.APreferencesEditor#getValidateAction()
	 */
	public IExtendedAction getValidateAction()
	{
        // The message key is passed to ValidateAction together with this editor, which is given as
        // the validatable object.
        ILocalizableMessage validateErrorPrefix = new SimpleLocalizableMessage("General_Preferences_Validation_Error_Prefix");  //$NON-NLS-1$
		return new ValidateAction(getStringLocalizer(), this, validateErrorPrefix);
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.util.externalstate.IStateSaver#IStateSaver_saveState(java.util.Map, java.lang.String)
	 */
	public void IStateSaver_saveState(Map stateContainer, String keyPrefix)
	{
		// Delegates to the checkbox with the extended prefix. restoreState must build the key the
		// same way or it will not find the saved value.
		fDontWarnAboutThreshold.IStateSaver_saveState(stateContainer, keyPrefix + kThresholdDontAskPrefix);
	}

	/* (non-Javadoc)
	 * @see com.dorratra.util.externalstate.IStateSaver#IStateSaver_restoreState(java.util.Map, java.lang.String)
	 */
	public void IStateSaver_restoreState(Map stateContainer, String keyPrefix)
	{
		// Reads back the entry written by IStateSaver_saveState under the same prefixed key. This
		// changes only the checkbox, not the user properties.
		fDontWarnAboutThreshold.IStateSaver_restoreState(stateContainer, keyPrefix + kThresholdDontAskPrefix);
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// IValidatable
	/* (non-Javadoc)
	 * @see com.dorratra.util.validate.IValidatable#IValidatable_validate()
	 */
	public void IValidatable_validate() throws ValidationException
	{
		// Zero passes no validation constraints. The overload it calls does nothing, so validation
		// always succeeds.
		IValidatable_validate(0);
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.util.validate.IValidatable#IValidatable_validate(int)
	 */
	public void IValidatable_validate(int validationConstraints) throws ValidationException
	{
		// Currently no validation to do
	}

	/**
	 * Runs the refresh later on the Swing event dispatch thread through invokeLater rather than in
	 * the caller's thread. This means a property event never touches the checkbox directly from
	 * the thread that delivered it.
	 */
	public void updatePreferenceDisplay(final UserPreferencesPanel userPreferencesPanel, final ThornhillStateHelper thornhillStateHelper, final ThornhillUserProperties thornhillUserProperties, final String thornhillUserPreferenceKey)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					// TTThresholdDontAskKey is the only key this editor handles. Any other key
					// reaching it raises an assertion failure, not a silent ignore.
					if (thornhillUserPreferenceKey.equals("TTThresholdDontAskKey")) //$NON-NLS-1$
					{
						setTTThresholdDontAsk(thornhillUserProperties.getTTThresholdDontAsk());
						// After the checkbox takes the new stored value, the panel re-snapshots
						// all three editors and resets its dirty state. The external change then
						// becomes the Revert baseline instead of counting as an unsaved edit.
						userPreferencesPanel.saveOriginalState();
					}
					else
					{
						Assertion.wilyFail(Messages.getString("TransactionTracerPreferencesEditor.UnhandledKeyError_Log", thornhillUserPreferenceKey)); //$NON-NLS-1$
					}
				}
				catch (ServerNotAvailableException e)
				{
					// Reading the property can fail when the server is unavailable. The checkbox
					// then keeps its old value, and the error is shown with this editor as the
					// parent component.
					getThornhillUserInterface().reportError(getGenericServices(), TransactionTracerPreferencesEditor.this, "Prefs_Not_Available_Server_Error"); //$NON-NLS-1$
				}
			}
		});
	}

}
