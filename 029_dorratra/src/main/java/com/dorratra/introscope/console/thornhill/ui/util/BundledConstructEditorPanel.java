/*
 * Swing panel for editing a construct that belongs to a bundle, with a name field, a bundle
 * chooser and, optionally, an active-state checkbox. setESEBundledDescriptor fills the widgets by
 * looking the descriptor's module ID up in the bundle manager. getESEBootstrapDescriptor reads
 * them back into a new descriptor that also carries the item type given at construction. The same
 * widget values can be saved to and restored from a map under caller-prefixed keys, with the
 * chooser storing its own state under a nested prefix. Validation is handed to the child
 * components, and tearDownBundledConstructEditorPanel releases the chooser.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.ManagementModuleItemType;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyTextField;
import com.dorratra.ui.swing.layout.TitleComponentPair;
import com.dorratra.ui.swing.layout.TitleComponentPairsPanelFactory;
import com.dorratra.util.IStateSaver;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.KValidationConstants;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.util.validate.ValidationUIUtilities;
import com.dorratra.util.validate.ValidationUtilities;

import java.util.Map;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * D is the descriptor type accepted by setESEBundledDescriptor; only its module ID, name and
 * individually-active flag are read.
 */
public class BundledConstructEditorPanel<D extends IBundledDescriptor> extends JPanel implements IStateSaver, IValidatable, KValidationConstants, KThornhillConsoleStringsKeys {

	private static final long serialVersionUID = -6162980291827387381L;
	private ThornhillUserInterface fThornhillUI;
	private IGenericServices fGenericServices;
	private ItemType fItemType;
	private WilyTextField fNameTextField;
	private JCheckBox fIsActiveCheckbox;
	private ConstructChooser fBundlePicker;
	/**
	 * Stays true unless the second constructor passes false; when false, the checkbox is still
	 * created but never added to the panel.
	 */
	private boolean fHasActiveState = true;
	private IConstructFilter fConstructFilter;
	
	/**
	 * These keys are appended to the caller's prefix, so several panels can share one state map if
	 * each uses its own prefix.
	 */
	private static final String kConstructNameStateKey = "ConstructEditorPanel_ConstructName";
	private static final String kIsActiveStateKey = "ConstructEditorPanel_IsActive";
	/**
	 * Used as a prefix, not a full key: with caller prefix "P." the chooser writes its own keys
	 * under "P.ConstructEditorPanel_BundlePicker_".
	 */
	private static final String kBundlePickerStatePrefix = "ConstructEditorPanel_BundlePicker_";

	/**
	 * Shows the active checkbox. The fields must be assigned before buildUI, because buildUI reads
	 * the filter and fHasActiveState.
	 */
	public BundledConstructEditorPanel(IGenericServices genericServices, ThornhillUserInterface thornhillUI, IConstructFilter constructFilter, ItemType itemType, AESEConstructID id, boolean initDragAndDrop) {
		
		super();
		fGenericServices = genericServices;
		fThornhillUI = thornhillUI;
		fConstructFilter = constructFilter;
		fItemType = itemType;
		buildUI(id, initDragAndDrop);

	}
	
	/**
	 * Same as the first constructor, except hasActiveState decides whether the active checkbox is
	 * shown.
	 */
	public BundledConstructEditorPanel(IGenericServices genericServices, ThornhillUserInterface thornhillUI, IConstructFilter constructFilter, ItemType itemType, boolean hasActiveState, AESEConstructID id, boolean initDragAndDrop) {
		
		super();
		fGenericServices = genericServices;
		fThornhillUI = thornhillUI;
		fConstructFilter = constructFilter;
		fItemType = itemType;
		fHasActiveState = hasActiveState;
		buildUI(id, initDragAndDrop);

	}

	public void tearDownBundledConstructEditorPanel() {
		fBundlePicker.tearDownConstructChooser();
	}
	
	private ItemType getItemType() {
		return fItemType;
	}

	private IGenericServices getGenericServices() {
		return fGenericServices;
	}

	private ThornhillUserInterface getThornhillUserInterface() {
		return fThornhillUI;
	}
	
	private IStringLocalizer getStringLocalizer() {
		return getGenericServices().IGenericServices_getStringLocalizer();
	}

	private IModuleFeedbackChannel getModuleFeedback() {
		return getGenericServices().IGenericServices_getModuleFeedback();
	}

	/**
	 * Lays out a titled name-and-bundle section, a 40-pixel gap, and then the active-state section
	 * if enabled.
	 */
	private void buildUI(AESEConstructID id, boolean initDragAndDrop) {
		
		// Holds the name and bundle rows; the variable is reused later for the one-row active
		// section.
		TitleComponentPair[] pairs = new TitleComponentPair[2];
		
		
		IStringLocalizer local = getStringLocalizer();
		

		String nameTitle = local.IStringLocalizer_getLocalizedString("Construct_Name");
		fNameTextField = new WilyTextField(getGenericServices(),30);
		
		pairs[0] = new TitleComponentPair(nameTitle, fNameTextField);
		
	
		String bundleTitle = local.IStringLocalizer_getLocalizedString("Bundle_Noun");
		// The chooser always offers management-module items, whatever fItemType is; the panel's
		// filter decides which of them are valid.
		fBundlePicker = new ConstructChooser(getGenericServices(),getThornhillUserInterface(), fConstructFilter, ManagementModuleItemType.kManagementModuleItemType, false, initDragAndDrop);
		
		pairs[1] = new TitleComponentPair(bundleTitle, fBundlePicker);
		
		add(TitleComponentPairsPanelFactory.getDefaultTitleComponentPairsPanel(pairs, getStringLocalizer()));
		
		add(Box.createHorizontalStrut(40));
		
		// Created even when it is not displayed, so setActive, isActive and the save and restore
		// methods always have a checkbox to work with.
		fIsActiveCheckbox = new JCheckBox();
		
		if (fHasActiveState) {
			pairs = new TitleComponentPair[1];
			String activeTitle = local.IStringLocalizer_getLocalizedString("Active_State");

			pairs[0] = new TitleComponentPair(activeTitle, fIsActiveCheckbox);
			add(TitleComponentPairsPanelFactory.getDefaultTitleComponentPairsPanel(pairs, getStringLocalizer()));
		}

	}

	/**
	 * Only the name field and the bundle chooser are switched; the active checkbox keeps its
	 * enabled state.
	 */
	public void setResourceFieldsStatus(boolean status)
	{
		fNameTextField.setEnabled(status);
		fBundlePicker.setEnabled(status);

	}

	public void addBundleChooserListener(IThornhillItemSelectionListener l) {
		fBundlePicker.addIThornhillItemSelectionListener(l);
	}

	public void removeBundleChooserListener(IThornhillItemSelectionListener l) {
		fBundlePicker.removeIThornhillItemSelectionListener(l);
	}

	public void setActive(boolean active) {
		fIsActiveCheckbox.setSelected(active);
	}

	public void setThornhillBundle(ThornhillBundle thornhillBundle) {
		
		fBundlePicker.setConstruct(thornhillBundle);
	}

	public boolean isActive() {
		return fIsActiveCheckbox.isSelected();
	}
	
	public ThornhillBundle getThornhillBundle() {
		
		// The cast relies on the chooser holding a ThornhillBundle or null.
		return (ThornhillBundle)fBundlePicker.getConstruct();
	}
	
	
	/**
	 * A bundle must be selected before this call, since its module ID is read directly from the
	 * chooser's construct.
	 */
	public ESEBootstrapDescriptor getESEBootstrapDescriptor() throws ConstructNotFoundException,
			BadlyFormedNameException, ESEDescriptorException {
		
		ThornhillBundle bundle = (ThornhillBundle)fBundlePicker.getConstruct();
		// The name is wrapped in a LocalizedStringMap; the active flag comes from the checkbox
		// even when that checkbox is hidden.
		return new ESEBootstrapDescriptor(new LocalizedStringMap(getConstructName()), getIsIndividuallyActive(), bundle.getModuleID(), getItemType());
	}

	public void setESEBundledDescriptor(D descriptor) {
		
		// The bundle is resolved by module ID through the shared bundle manager, not taken from
		// the descriptor itself.
		ThornhillBundle bundle = getThornhillUserInterface().getAllManagersHandle().getBundleManager().lookupBundle(descriptor.getModuleID());
		// If no bundle has that module ID, an error is logged, the name and active flag are
		// cleared, and the null lookup result is passed to the chooser.
		if (bundle == null) {
			getModuleFeedback().error(com.dorratra.introscope.workstation.properties.Messages.getString("BundledConstructEditorPanel.BundleNotFoundError_Log"));
			setConstructName("");
			setIsIndividuallyActive(false);
			
			fBundlePicker.setConstruct(bundle);

		}
		else {
			setConstructName(descriptor.getName());
			setIsIndividuallyActive(descriptor.isIndividuallyActive());
			
			fBundlePicker.setConstruct(bundle);
		}
		
		
	}
	/**
	 * @return Returns the constructName.
	 */
	public String getConstructName() {
		return fNameTextField.getText();
	}

	/**
	 * @return Returns whether the construct is individually active.
	 */
	public boolean getIsIndividuallyActive() {
		return fIsActiveCheckbox.isSelected();
	}
	
	/**
	 * @param constructName The constructName to set.
	 */
	private void setConstructName(String constructName) {
		fNameTextField.setText(constructName);
	}

	/**
	 * @param isActive Whether the construct is individually active.
	 */
	private void setIsIndividuallyActive(boolean isActive) {
		fIsActiveCheckbox.setSelected(isActive);
	}



	// IStateSaver implementation
	public void IStateSaver_saveState(Map stateContainer, String keyPrefix) {
		// The active flag is stored as a Boolean, which the restore method unboxes.
		stateContainer.put(keyPrefix + kConstructNameStateKey, getConstructName());
		stateContainer.put(keyPrefix + kIsActiveStateKey, new Boolean(getIsIndividuallyActive()));
		fBundlePicker.IStateSaver_saveState(stateContainer, keyPrefix + kBundlePickerStatePrefix);
	}


	public void IStateSaver_restoreState(Map stateContainer, String keyPrefix) {

		// Expects the keys written by IStateSaver_saveState with the same prefix; the name and
		// active entries are cast to String and Boolean.
		setConstructName((String)stateContainer.get(keyPrefix + kConstructNameStateKey));
		setIsIndividuallyActive(((Boolean)stateContainer.get(keyPrefix + kIsActiveStateKey)).booleanValue());
		fBundlePicker.IStateSaver_restoreState(stateContainer, keyPrefix + kBundlePickerStatePrefix);
	}

    public void IValidatable_validate() throws ValidationException {
      // Zero means no extra constraints; the overload below always adds the
      // requires-contents-exist constraint.
      IValidatable_validate(0);
    }

    public void IValidatable_validate(int validationConstraints) throws ValidationException{
      // The requires-contents-exist flag is added to the caller's constraints before every child
      // component is validated.
      validationConstraints = ValidationUtilities.addValidationRequiresContentsExistToConstraints(validationConstraints);
      ValidationUIUtilities.validateChildComponents(this, validationConstraints, true);
    }
	
}
