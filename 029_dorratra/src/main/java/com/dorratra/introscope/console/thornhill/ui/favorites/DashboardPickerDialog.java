/*
 * Presents a modal picker in which the user selects one dashboard, optionally preselected from a
 * DashboardNameTriplet, and returns the chosen dashboard construct. The constructor builds the
 * layout immediately, so the chooser already exists when a caller reaches setConsumable or
 * getProduction. The chooser offers dashboard constructs from the domain named SuperDomain,
 * combined with a filter that excludes invalid constructs. The OK button runs the superclass's
 * validate-and-accept action, for which getValidatable supplies the rule that a dashboard must be
 * selected; getProduction then hands back that selection.
 */
package com.dorratra.introscope.console.thornhill.ui.favorites;

import com.dorratra.introscope.console.thornhill.manager.dashboard.DashboardNameTriplet;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.util.CompoundConstructFilter;
import com.dorratra.introscope.console.thornhill.ui.util.ConstructChooser;
import com.dorratra.introscope.console.thornhill.ui.util.IConstructFilter;
import com.dorratra.introscope.console.thornhill.ui.util.InvalidConstructExclusionFilter;
import com.dorratra.introscope.console.thornhill.ui.util.SimpleConstructFilter;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.server.type.DashboardItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class DashboardPickerDialog extends AValidatableProducingModalDialog {

    private ThornhillUserInterface fThornhillUI;

    // the components
    private ConstructChooser fHomeDashboardChooser;
    private JPanel fChooseDashboardSubPanel;

    /**
     * Last triplet passed to setConsumable; the preselection lives in the chooser, and
     * getProduction never reads this field.
     */
    private DashboardNameTriplet fSelectedTriplet;

    public DashboardPickerDialog(IGenericServices genericServices, ThornhillUserInterface thornhillUI, Component parentComponent, String localizedTitle) {
        super(genericServices, parentComponent, localizedTitle);
        this.fThornhillUI = thornhillUI;
        initUI();
    }

	protected void initUI() {
        JPanel panelChooser = new JPanel();
        panelChooser.setLayout(new BoxLayout(panelChooser, BoxLayout.Y_AXIS));
        panelChooser.setBorder(KWilyUserInterfaceConstants.kStandardDialogBorder);

        // Get the SuperDomain to make sure can see every Dashboard
        ThornhillDomain superDomain = getThornhillUserInterface().getAllManagersHandle().getDomainManager().lookupDomain("SuperDomain");
        // The chooser is limited to dashboard item types and uses the compound filter from
        // getConstructFilter, built for the SuperDomain domain looked up just above.
        fHomeDashboardChooser = new ConstructChooser(getGenericServices(), getThornhillUserInterface(), 
        		getConstructFilter(superDomain.getDomain()), DashboardItemType.kDashboardItemType, false, true);
        // Left alignment (0f) here and on the sub-panel keeps both children of the vertical
        // BoxLayout on the same edge; mixed alignments would offset them from each other.
        fHomeDashboardChooser.setAlignmentX(0f);
        IStringLocalizer local = getStringLocalizer();
        String homeDashboardTitle = local.IStringLocalizer_getLocalizedString("Dashboard_Picker_Chooser_Label");
        fChooseDashboardSubPanel = new JPanel();
        fChooseDashboardSubPanel.setBorder(BorderFactory.createTitledBorder(homeDashboardTitle));
        GridBagLayout gbl = new GridBagLayout();
        fChooseDashboardSubPanel.setLayout(gbl);
        // One constraints object serves all three children because setConstraints stores a copy;
        // each gets gridx 0 and a RELATIVE gridy, so they stack in one column in add order, filled
        // horizontally.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(fHomeDashboardChooser, gbc);
        fChooseDashboardSubPanel.add(fHomeDashboardChooser);
        Component verticalGlue = Box.createVerticalGlue();
        gbl.setConstraints(verticalGlue, gbc);
        fChooseDashboardSubPanel.add(verticalGlue);
        // The 150-pixel strut in the last row gives the column a minimum width, so the
        // horizontally filled chooser is never narrower than that.
        Component horizontalStrut = Box.createHorizontalStrut(150);
        gbl.setConstraints(horizontalStrut, gbc);
        fChooseDashboardSubPanel.add(horizontalStrut);
        fChooseDashboardSubPanel.setAlignmentX(0f);
        // Glue before and after the titled sub-panel shares spare vertical space evenly, centring
        // it vertically.
        panelChooser.add(Box.createVerticalGlue());
        panelChooser.add(fChooseDashboardSubPanel);
        panelChooser.add(Box.createVerticalGlue());
        
        JPanel toolBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // the ok button
        JButton buttonOK = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("OK"));
        // OK relies on the superclass action and on getValidatable below; no selection check is
        // done here.
        WilyUIUtilities.setActionForButton(getValidateAndAcceptAction(getTitle(), null), buttonOK);
        // cancel button
        JButton buttonCancel = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("Cancel"));
        WilyUIUtilities.setActionForButton(getCancelAction(), buttonCancel);
        // add both to the toolbar
        toolBar.add(buttonOK);
        toolBar.add(buttonCancel);
        // now assemble the contentPane
        JPanel panelContent = new JPanel(new BorderLayout());
        panelContent.add(panelChooser, BorderLayout.CENTER);
        panelContent.add(toolBar, BorderLayout.SOUTH);
        // The content pane asks for 390 by 110 pixels regardless of the chooser's own preferred
        // size.
        panelContent.setPreferredSize(new Dimension(390,110));
        setContentPane(panelContent);
    }

    /**
     * Builds a new filter for the given domain on each call; initUI calls it once, with the
     * SuperDomain's domain.
     */
    private IConstructFilter getConstructFilter(IDomain domain) {
		return new CompoundConstructFilter(new InvalidConstructExclusionFilter(), new SimpleConstructFilter(domain));
	}

    protected IValidatable getValidatable() {
        return new IValidatable() {
            @Override
            public void IValidatable_validate() throws ValidationException {
            	// Delegates with flags 0; the flagged form ignores its flags, so both forms apply
            	// the same single check.
            	IValidatable_validate(0);
            }
            @Override
            public void IValidatable_validate(int validationConstraintFlags) throws ValidationException {
            	// Fails with the localized Dashboard_Picker_No_Dash_Error message when the chooser
            	// holds no construct, for example when nothing was preselected and the user picked
            	// nothing.
            	if (fHomeDashboardChooser.getConstruct() == null) {
                    throw new ValidationException(new SimpleLocalizableMessage("Dashboard_Picker_No_Dash_Error"));                	
            	}
            }
        };
    }

    @Override
	public void validate() {
        super.validate();
    }
    
    private ThornhillUserInterface getThornhillUserInterface() {
        return fThornhillUI;
    }    
    
	public void setConsumable(Object consumable) {
        // The cast throws ClassCastException for anything other than a DashboardNameTriplet; a
        // null value passes the cast but is then dereferenced by the lookup.
        this.fSelectedTriplet = (DashboardNameTriplet)consumable;
        
        if (fHomeDashboardChooser != null) {
        	// The lookup uses the default Locale and yields null when the dashboard no longer
        	// exists, so the chooser then receives null instead of a stale dashboard.
        	ThornhillDashboard targetDashboard = FavoritesUtils.lookupDashboardFromTriplet(getThornhillUserInterface(), fSelectedTriplet);
			fHomeDashboardChooser.setConstruct(targetDashboard);
        }
    }

    @Override
	public Object getProduction() {
        // Reads the chooser's current construct rather than fSelectedTriplet, so a change the user
        // makes after preselection is what gets returned.
        return fHomeDashboardChooser.getConstruct(); 
    }
}
