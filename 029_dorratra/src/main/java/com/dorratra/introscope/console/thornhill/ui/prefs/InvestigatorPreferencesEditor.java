/*
 * Preferences page with a single checkbox for automatic app-map refresh. setFromUserProperties
 * copies the stored boolean into the checkbox, and saveToUserProperties copies it back. State
 * saving goes through the checkbox under a panel-specific key prefix. updatePreferenceDisplay
 * applies a changed property on the Swing thread and then re-records the panel's original state.
 * IValidatable_validate has an empty body, so validation of this page never throws.
 */
package com.dorratra.introscope.console.thornhill.ui.prefs;

import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserProperties;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.util.ThornhillStateHelper;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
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

public class InvestigatorPreferencesEditor extends APreferencesEditor
implements IValidatable, KValidationConstants, KThornhillConsoleStringsKeys, KWilyUserInterfaceConstants {

    private static final long serialVersionUID = -505103469734822792L;

    /**
     * Keys are caller prefix + panel prefix + widget suffix. For example, "P_" yields
     * "P_InvestigatorPreferencesEditorPanelStatePrefix_AutoRefreshAppMap_".
     */
    private static final String kInvestigatorPreferencesEditorPanelStatePrefix = "InvestigatorPreferencesEditorPanelStatePrefix_";
    private static final String kAutoRefreshAppMapPrefix = kInvestigatorPreferencesEditorPanelStatePrefix + "AutoRefreshAppMap_";

    private IGenericServices fGenericServices;
    private ThornhillUserInterface fThornhillUI;

    /**
     * Created in initUI during construction; both accessors assert it is non-null before use.
     */
    private ExtendedJCheckBox fAutoRefreshAppMap;

    /**
     * CTOR
     */
    public InvestigatorPreferencesEditor(
            IGenericServices genericServices,
            ThornhillUserInterface thornhillUI
            ) {
        fGenericServices = genericServices;
        fThornhillUI = thornhillUI;

        // Builds the checkbox before any load, save or state call can reach it.
        initUI();
    }

    private IGenericServices getGenericServices() {
        return fGenericServices;
    }


    private ThornhillUserInterface getThornhillUserInterface() {
        return fThornhillUI;
    }

    public IStringLocalizer getStringLocalizer() {
        return getGenericServices().IGenericServices_getStringLocalizer();
    }

    /** Set up the UI */
    private void initUI() {

        // set up panel contents
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(kStandardDialogBorder);

        // contents
        fAutoRefreshAppMap = new ExtendedJCheckBox(getStringLocalizer().IStringLocalizer_getLocalizedString("Auto_Refresh_AppMap"));

        // Glue above and below keeps the lone checkbox vertically centered when the panel is
        // taller than it needs.
        add(Box.createVerticalGlue());
        add(fAutoRefreshAppMap);
        add(Box.createVerticalGlue());

    }

    /** Called before the dialog is created */
    public void setFromUserProperties(ThornhillUserProperties thornhillUserPreferences)
    throws ServerNotAvailableException {
        // If reading the property throws ServerNotAvailableException, the exception propagates
        // before the checkbox is touched, leaving its previous value.
        boolean isAutoRefreshAppMap = thornhillUserPreferences.getInvestigatorAutoRefreshAppMap();
        setInvestigatorAutoRefreshAppMap(isAutoRefreshAppMap);
    }

    /**
     * Called when dialog is accepted
     */
    public void saveToUserProperties(ThornhillUserProperties thornhillUserPreferences)
    throws ServerNotAvailableException, IOException {
        // Writes the checkbox's current selection, whatever its origin: loaded, restored from
        // state or changed by the user.
        thornhillUserPreferences.setInvestigatorAutoRefreshAppMap(getInvestigatorAutoRefreshAppMap());
    }

    private void setInvestigatorAutoRefreshAppMap(boolean autoRefresh) {
        Assertion.wilyAssert(fAutoRefreshAppMap != null, "checkbox was null");
        fAutoRefreshAppMap.setSelected(autoRefresh);
    }

    private boolean getInvestigatorAutoRefreshAppMap() {
        Assertion.wilyAssert(fAutoRefreshAppMap != null, "checkbox was null");
        return fAutoRefreshAppMap.isSelected();
    }

    /** @see com.dorratra.introscope.console.thornhill.ui.prefs.APreferencesEditor#getEditorName() */
    public String getEditorName() {
        return getStringLocalizer().IStringLocalizer_getLocalizedString("Investigator_Preferences_Panel_Name");
    }

    /** @see com.dorratra.introscope.console.thornhill.ui.prefs.APreferencesEditor#getValidateAction() */
    public IExtendedAction getValidateAction() {
        // A new action is built on each call, with this panel as the object to validate.
        ILocalizableMessage validateErrorPrefix = new SimpleLocalizableMessage("General_Preferences_Validation_Error_Prefix"); 
        IExtendedAction validateAction = (IExtendedAction) new ValidateAction(
                getStringLocalizer(),
                this,
                validateErrorPrefix
                );

        return validateAction;
    }

    /** @see com.dorratra.util.IStateSaver#IStateSaver_saveState(java.util.Map, java.lang.String) */
    public void IStateSaver_saveState(Map stateContainer, String keyPrefix) {
        // Restore must be given the same keyPrefix for the checkbox entry to be found.
        fAutoRefreshAppMap.IStateSaver_saveState(stateContainer, keyPrefix + kAutoRefreshAppMapPrefix);
    }

    /** @see com.dorratra.util.IStateSaver#IStateSaver_restoreState(java.util.Map, java.lang.String) */
    public void IStateSaver_restoreState(Map stateContainer, String keyPrefix) {
        fAutoRefreshAppMap.IStateSaver_restoreState(stateContainer, keyPrefix + kAutoRefreshAppMapPrefix);
    }

    /** @see com.dorratra.util.validate.IValidatable#IValidatable_validate() */
    public void IValidatable_validate() throws ValidationException {
        // Forwards to the constrained overload with constraints 0; that overload does nothing for
        // this page.
        IValidatable_validate(0);
    }

    /** @see com.dorratra.util.validate.IValidatable#IValidatable_validate(int) */
    public void IValidatable_validate(int validationConstraints) throws ValidationException {
        // no-op
    }

    /**
     * Given an updated ThornhillUserPreferences object, update the preference display of this editor panel accordingly
     * @param userPreferencesPanel control that was the parent of this investigator preferences editor
     * @param thornhillStateHelper the state helper of the preferences panel
     * @param thornhillUserProperties the thornhillUserPrefernces object that we will be getting the updated preference's value from
     * @param thornhillUserPreferenceKey the thornhillUserPreferenceKey of the preference that was updated
     */
    public void updatePreferenceDisplay(final UserPreferencesPanel userPreferencesPanel, final ThornhillStateHelper thornhillStateHelper, final ThornhillUserProperties thornhillUserProperties, final String thornhillUserPreferenceKey) {

        // Deferred with invokeLater so the checkbox is changed only on the Swing event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    // Only the auto-refresh key is handled. The new value is read from the
                    // properties object, and the original state is then re-saved so the update
                    // does not look like a user edit.
                    if (thornhillUserPreferenceKey.equals("InvestigatorAppMapAutoRefreshKey")) {
                        setInvestigatorAutoRefreshAppMap(thornhillUserProperties.getInvestigatorAutoRefreshAppMap());
                        userPreferencesPanel.saveOriginalState();
                    } else {
                        // Any other key is reported as a failure through the assertion framework.
                        Assertion.wilyFail("Unhandled preference key: " + thornhillUserPreferenceKey);
                    }
                } catch (ServerNotAvailableException serverNotAvailableException) {
                    // When the server cannot supply the value, the checkbox stays as it was, the
                    // original state is not re-saved, and an error is shown relative to this
                    // panel.
                    getThornhillUserInterface().reportError(
                            getGenericServices(),
                            InvestigatorPreferencesEditor.this,
                            "Prefs_Not_Available_Server_Error");
                }
            }
        });
    }
}
