/*
 * Builds the form for a new bundle by adding a jar file name field to the inherited construct
 * creation rows and, when the nexus manager says domains should be shown, a domain picker row.
 * getTitleComponentPairs creates both fields and appends them after the superclass rows.
 * getBundleCreationParameters then reads the fields back into the superclass's parameters, so it
 * depends on that method having run first. Validation adds a contents-exist constraint and checks
 * every child component.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.BundleCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.domain.DomainManager;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyTextField;
import com.dorratra.ui.swing.layout.TitleComponentPair;
import com.dorratra.util.ArrayUtilities;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.KValidationConstants;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.util.validate.ValidationUIUtilities;
import com.dorratra.util.validate.ValidationUtilities;

public class BundleCreationPanel extends ConstructCreationPanel implements KThornhillConsoleStringsKeys,
	IValidatable, KValidationConstants {
    private static final long serialVersionUID = -2561774835376916289L;

    private NexusManager fNexusManager;

    private DomainManager fDomainManager;

    private BundleCreationParameters fInitialBundleCreationParameters;

    private WilyTextField fWhichJarTextField;

    private DomainPickerPanel fWhichDomainPanel;

    public BundleCreationPanel(IGenericServices genericServices,
	    BundleCreationParameters initialCreationParameters, NexusManager nexusManager,
	    DomainManager domainManager) {
	// The three fields are assigned before buildUI, because getTitleComponentPairs reads the
	// initial parameters and both managers.
	super(genericServices, initialCreationParameters, false);
	fInitialBundleCreationParameters = initialCreationParameters;
	fNexusManager = nexusManager;
	fDomainManager = domainManager;
	buildUI();
    }
    
    protected TitleComponentPair[] getTitleComponentPairs() {
	TitleComponentPair[] titleComponentPairs = super.getTitleComponentPairs();

	fWhichJarTextField = new WilyTextField(getGenericServices(), fInitialBundleCreationParameters
		.getJarFileName());
	fWhichJarTextField.setColumns(20);
	TitleComponentPair jarPair = new TitleComponentPair(getGenericServices().IGenericServices_getStringLocalizer()
			.IStringLocalizer_getLocalizedString("Bundle_JarFile_Name"), fWhichJarTextField);
	// The jar row is appended after the inherited rows, so it appears below them, and the optional
	// domain row comes after it.
	titleComponentPairs = (TitleComponentPair[]) ArrayUtilities.addElementToObjectArray(titleComponentPairs,
			jarPair, TitleComponentPair.class);

	ThornhillDomain[] writeableDomains = fInitialBundleCreationParameters.getWriteableDomains();
	
	// The domain picker is always created and given the initial domain ID, even when its row is
	// hidden, so getBundleCreationParameters always has a panel to read the domain from.
	fWhichDomainPanel = new DomainPickerPanel(fDomainManager, writeableDomains);
	fWhichDomainPanel.setDefaultDomain(fInitialBundleCreationParameters.getDomainID());
	
	// The domain row is shown only when the nexus manager asks for it. Otherwise the picker keeps
	// the default set just above.
	if (fNexusManager.shouldShowDomains()) {
		TitleComponentPair domainPair = new TitleComponentPair(getGenericServices().IGenericServices_getStringLocalizer()
				.IStringLocalizer_getLocalizedString("Bundle_Domain_Name_Label"), fWhichDomainPanel);
		titleComponentPairs = (TitleComponentPair[]) ArrayUtilities.addElementToObjectArray(titleComponentPairs,
				domainPair, TitleComponentPair.class);
	}
	
	return titleComponentPairs;
    }

    public BundleCreationParameters getBundleCreationParameters() {
	// Fills the superclass result with the current jar text and the selected domain, overwriting
	// whatever those two fields held.
	BundleCreationParameters result = (BundleCreationParameters) getConstructCreationParameters();
	result.setJarFileName(fWhichJarTextField.getText());
	result.setDomainID(fWhichDomainPanel.getSelectedDomain());
	return result;
    }

    public void IValidatable_validate() throws ValidationException {
	// Zero passes no constraints of the caller's own, so only the contents-exist requirement added
	// in the overload applies.
	IValidatable_validate(0);
    }

    public void IValidatable_validate(int validationConstraints) throws ValidationException {
	// The contents-exist requirement is added to whatever constraints the caller passed.
	// ValidationUIUtilities then validates this panel's children against them, passing true
	// through.
	validationConstraints = ValidationUtilities
		.addValidationRequiresContentsExistToConstraints(validationConstraints);
	ValidationUIUtilities.validateChildComponents(this, validationConstraints, true);
    }

}
