/*
 * Preferences page with two settings: a home dashboard chosen from the dashboards of the domain
 * named "SuperDomain", and a checkbox for whether a full name is specified. setFromUserProperties
 * fills both widgets from the user properties. saveToUserProperties writes them back, storing the
 * dashboard as a name, module and domain triplet. Validation and state saving are handed to the
 * two widgets, each under its own key prefix. updatePreferenceDisplay lets the enclosing
 * UserPreferencesPanel push a changed property value back into the display on the Swing thread.
 */
package com.dorratra.introscope.console.thornhill.ui.prefs;

import com.dorratra.introscope.console.thornhill.manager.dashboard.DashboardNameTriplet;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserProperties;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.favorites.FavoritesUtils;
import com.dorratra.introscope.console.thornhill.ui.util.ConstructChooser;
import com.dorratra.introscope.console.thornhill.ui.util.SimpleConstructFilter;
import com.dorratra.introscope.console.thornhill.ui.util.ThornhillStateHelper;
import com.dorratra.introscope.spec.metric.InternalException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.type.DashboardItemType;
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

import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.io.IOException;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class GeneralPreferencesEditor extends APreferencesEditor
implements IValidatable, KValidationConstants, KThornhillConsoleStringsKeys, KWilyUserInterfaceConstants {

    private static final long serialVersionUID = 5492312904794989681L;

    private IGenericServices fGenericServices;
    private LayoutManager fLayout;
    private ThornhillUserInterface fThornhillUI;
    /**
     * Its construct is either null or a ThornhillDashboard, which is what
     * getHomeDashboardNameTriplet casts it to.
     */
    private ConstructChooser fHomeDashboardChooser;
    private ExtendedJCheckBox fFullNameSpecifiedCheckbox;
    private JPanel fChooseDashboardSubPanel;

    /**
     * State keys are caller prefix + panel prefix + widget suffix. For example, keyPrefix "P_"
     * yields "P_GeneralPreferencesEditorPanelStatePrefix_DashboardChooserPrefix_", which keeps the
     * two widgets' entries apart in one map.
     */
    private static final String kGeneralPreferencesEditorPanelStatePrefix = "GeneralPreferencesEditorPanelStatePrefix_";
    private static final String kDashboardChooserPrefix = kGeneralPreferencesEditorPanelStatePrefix + "DashboardChooserPrefix_";
    private static final String kFullNamePrefix = kGeneralPreferencesEditorPanelStatePrefix + "FullNamePrefix_";

    /**
     * CTOR
     */
    public GeneralPreferencesEditor(
            IGenericServices genericServices,
            ThornhillUserInterface thornhillUI
            ) {
        fGenericServices = genericServices;
        fThornhillUI = thornhillUI;

        // Widgets are built during construction, so they exist before any load, save or state
        // call; the null assertions in the checkbox accessors depend on this.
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
        // Gap in pixels, used both above the chooser and between the dashboard sub-panel and the
        // checkbox.
        final int strutSize = 5;

        // set up panel border and layout
        fLayout = new BoxLayout(this, BoxLayout.Y_AXIS);
        setLayout(fLayout);
        setBorder(kStandardDialogBorder);

        // set up the panel contents
        IStringLocalizer local = getStringLocalizer();

        // set up dashboard chooser, showing only SuperDomain dashboards
        ThornhillDomain superDomain = getThornhillUserInterface().getAllManagersHandle().getDomainManager().lookupDomain("SuperDomain");
        // Filtered to the SuperDomain's domain and to dashboard items only, so the chooser cannot
        // offer dashboards from other domains.
        fHomeDashboardChooser = new ConstructChooser(
                getGenericServices(),
                getThornhillUserInterface(),
                new SimpleConstructFilter(superDomain.getDomain()),
                DashboardItemType.kDashboardItemType,
                true,
                true);
        // A Y-axis BoxLayout positions each child by its alignmentX. Every child here is set to
        // LEFT_ALIGNMENT so the sub-panel and the checkbox line up.
        fHomeDashboardChooser.setAlignmentX(Component.LEFT_ALIGNMENT);
        String fUsePatternLabelName = local.IStringLocalizer_getLocalizedString("Home_Dashboard_Label");
        fChooseDashboardSubPanel = new JPanel();
        fChooseDashboardSubPanel.setBorder(BorderFactory.createTitledBorder(fUsePatternLabelName));
        fChooseDashboardSubPanel.setLayout(new BoxLayout(fChooseDashboardSubPanel, BoxLayout.Y_AXIS));
        Component centeredVerticalStrut = Box.createRigidArea(new Dimension(strutSize, strutSize));
        fChooseDashboardSubPanel.add(centeredVerticalStrut);
        fChooseDashboardSubPanel.add(fHomeDashboardChooser);
        fChooseDashboardSubPanel.add(Box.createVerticalGlue());
        fChooseDashboardSubPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // set up checkbox
        String fullNameSpecifiedLabelName = local.IStringLocalizer_getLocalizedString("Full_Name_Specified_Label");
        fFullNameSpecifiedCheckbox = new ExtendedJCheckBox(fullNameSpecifiedLabelName);
        fFullNameSpecifiedCheckbox.setAlignmentX(Component.LEFT_ALIGNMENT);

        // add to panel
        add(Box.createVerticalGlue());
        add(fChooseDashboardSubPanel);
        add(Box.createRigidArea(new Dimension(strutSize, strutSize)));
        add(fFullNameSpecifiedCheckbox);
        add(Box.createVerticalGlue());
    }

    /** Called before the dialog is created */
    public void setFromUserProperties(ThornhillUserProperties thornhillUserPreferences)
    throws ServerNotAvailableException {
        setHomeDashboardFromName(thornhillUserPreferences);
        setFullNameSpecified(thornhillUserPreferences.hasFullNameSpecified());
    }

    /**
     * Called when dialog is accepted
     */
    public void saveToUserProperties(ThornhillUserProperties thornhillUserPreferences)
    throws ServerNotAvailableException, IOException {
        // With nothing chosen, the saved triplet is three empty strings rather than null.
        thornhillUserPreferences.setHomeDashboardNameTriplet(getHomeDashboardNameTriplet());
        thornhillUserPreferences.setFullNameSpecified(hasFullNameSpecified());
    }

    /** @see com.dorratra.introscope.console.thornhill.ui.prefs.APreferencesEditor#getEditorName() */
    public String getEditorName() {
        return getStringLocalizer().IStringLocalizer_getLocalizedString("General_Preferences_Panel_Name");
    }

    /**
     * Example: dashboard "Overview" in module "Web" of domain "SuperDomain" gives
     * DashboardNameTriplet("Overview", "Web", "SuperDomain"). The constructor order is dashboard,
     * module, domain.
     */
    private DashboardNameTriplet getHomeDashboardNameTriplet() {
        String dashName = "";
        String moduleName = "";
        String domainName = "";
        Object item = fHomeDashboardChooser.getConstruct();
        if (item != null) {
            ThornhillDashboard dash = (ThornhillDashboard)item;
            dashName = dash.getName(null);
            domainName = dash.getThornhillDomain().getName(null);
            // Any failure while reading the bundle name, checked or unchecked, is rethrown as
            // InternalException, so a partial triplet is never returned.
            try {
                moduleName = dash.getThornhillBundle().getName(null);
            } catch (Throwable t) {
                throw new InternalException(t);
            }
        }
        return new DashboardNameTriplet(dashName, moduleName, domainName);
    }

    private void setHomeDashboardFromName(ThornhillUserProperties thornhillUserPreferences) {
        ThornhillDashboard dash;
        try {
            DashboardNameTriplet triplet = thornhillUserPreferences.getHomeDashboardNameTriplet();
            dash = FavoritesUtils.lookupDashboardFromTriplet(getThornhillUserInterface(), triplet, null);
        } catch (Exception e) {
            dash = null;
        }
        fHomeDashboardChooser.setConstruct(dash);
    }

    private void setFullNameSpecified(boolean flip) {
        Assertion.wilyAssert(fFullNameSpecifiedCheckbox != null, Messages.getString("GeneralPreferencesEditor.NullCheckboxError_Log"));
        fFullNameSpecifiedCheckbox.setSelected(flip);
    }

    private boolean hasFullNameSpecified() {
        Assertion.wilyAssert(fFullNameSpecifiedCheckbox != null, Messages.getString("GeneralPreferencesEditor.NullCheckboxError_Log"));
        return fFullNameSpecifiedCheckbox.isSelected();
    }

    /**
     * Overload min size to be the preferred size
     */
    public Dimension getMinimumSize() {
        // Reporting the preferred size as the minimum keeps layouts that honour minimum sizes from
        // shrinking the panel below it.
        return getPreferredSize();
    }

    /** @see com.dorratra.introscope.console.thornhill.ui.prefs.APreferencesEditor#getValidateAction() */
    public IExtendedAction getValidateAction() {
        // A new action is built on each call, bound to this panel as the object to validate, with
        // the general-preferences error prefix.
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
        // Restore must be given the same keyPrefix for these entries to be found again.
        fHomeDashboardChooser.IStateSaver_saveState(stateContainer, keyPrefix + kDashboardChooserPrefix);
        fFullNameSpecifiedCheckbox.IStateSaver_saveState(stateContainer, keyPrefix + kFullNamePrefix);
    }

    /** @see com.dorratra.util.IStateSaver#IStateSaver_restoreState(java.util.Map, java.lang.String) */
    public void IStateSaver_restoreState(Map stateContainer, String keyPrefix) {
        fHomeDashboardChooser.IStateSaver_restoreState(stateContainer, keyPrefix + kDashboardChooserPrefix);
        fFullNameSpecifiedCheckbox.IStateSaver_restoreState(stateContainer, keyPrefix + kFullNamePrefix);
    }

    /** @see com.dorratra.util.validate.IValidatable#IValidatable_validate() */
    public void IValidatable_validate() throws ValidationException {
        IValidatable_validate(0);
    }

    /** @see com.dorratra.util.validate.IValidatable#IValidatable_validate(int) */
    public void IValidatable_validate(int validationConstraints) throws ValidationException {
        // Only the dashboard chooser is validated; the checkbox has no invalid state.
        fHomeDashboardChooser.IValidatable_validate(validationConstraints);
    }

    /**
     * Given an updated ThornhillUserPreferences object, update the preference display of this editor panel accordingly
     * @param userPreferencesPanel control that was the parent of this general preferences editor
     * @param thornhillStateHelper the state helper whose monitoring is paused while the display is updated
     * @param thornhillUserProperties the thornhillUserPrefernces object that we will be getting the updated preference's value from
     * @param thornhillUserPreferenceKey the thornhillUserPreferenceKey of the preference that was updated
     */
    public void updatePreferenceDisplay(final UserPreferencesPanel userPreferencesPanel, final ThornhillStateHelper thornhillStateHelper, final ThornhillUserProperties thornhillUserProperties, final String thornhillUserPreferenceKey) {

        // Deferred with invokeLater so widgets are changed only on the Swing event thread,
        // whatever thread reported the property change.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // This key has no widget on this page, so only the panel's original-state snapshot
                // is taken again.
                if (thornhillUserPreferenceKey.equals("SelectHomeDashboardOnOpenPropertyKey")) {
                    userPreferencesPanel.saveOriginalState();
                } else if (thornhillUserPreferenceKey.equals("HomeDashboardPropertyKey") ||
                        thornhillUserPreferenceKey.equals("HomeModulePropertyKey")) {
                    // stop monitoring while the display is updated
                    thornhillStateHelper.stopMonitoring();
                    setHomeDashboardFromName(thornhillUserProperties);
                    userPreferencesPanel.saveOriginalState();
                    thornhillStateHelper.startMonitoring();
                } else {
                    // Any other key is reported as a failure through the assertion framework.
                    Assertion.wilyFail(Messages.getString("GeneralPreferencesEditor.UnhandledKeyError_Log", thornhillUserPreferenceKey));
                }
            }
        });

    }

}
