/*
 * Provides an editor panel for a bundle's descriptor: its name, active flag, editable flag, jar
 * file name and agent expressions. initUI always creates every field, but it shows the meta
 * section and the control section only when editMetaInfo or editControlInfo allow them.
 * finishSetup then checks write permission on the bundle's domain. Descriptors flow into the
 * fields through setEditorState, and getBundleDescriptorFromState rebuilds a descriptor from the
 * fields, keeping the bundle's current domain ID. The same fields are saved to and restored from a
 * shared map under prefixed keys. Dropping a bundle onto the panel copies the editable sections of
 * that bundle's descriptor into the fields.
 */
package com.dorratra.introscope.console.thornhill.ui.bundle;

import com.dorratra.introscope.appmap.common.AppMapAlertUtil;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dnd.ADomainAwareLocalityAgnosticDropTargetConspirator;
import com.dorratra.introscope.console.thornhill.ui.dnd.AStateToggleTransferablesDroppedAction;
import com.dorratra.introscope.console.thornhill.ui.util.AReversibleConstructEditor;
import com.dorratra.introscope.console.thornhill.ui.util.ProcessSpecifierPicker;
import com.dorratra.introscope.console.thornhill.ui.util.SimpleConstructFilter;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.descriptor.ESEBundleDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.id.ESEDomainID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.ManagementModuleItemType;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyTextField;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.layout.SimpleVerticalLayout;
import com.dorratra.ui.swing.layout.TitleComponentPair;
import com.dorratra.ui.swing.layout.TitleComponentPairsPanelFactory;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.KValidationConstants;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.util.validate.ValidationUIUtilities;
import com.dorratra.util.validate.ValidationUtilities;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Workspace for editing a ThornhillBundle.
 */
public class BundleEditorPanel
		extends AReversibleConstructEditor<ESEBundleDescriptor> implements IValidatable, KValidationConstants {
	private static final long serialVersionUID = 5386650259570451992L;

	private WilyTextField fNameTextField;
	private JCheckBox fIsActiveCheckbox;
	private JCheckBox fIsEditableCheckbox;
	private WilyTextField fJarFileNameTextField;
	/**
	 * Created even when the control section is hidden, because getAgentNameSpecifiers and the
	 * state saver read it unconditionally.
	 */
	private ProcessSpecifierPicker fAgentExpressionsPicker;

	private ThornhillUserInterface fThornhillUI;

	/**
	 * These suffixes are appended to the caller's keyPrefix so that several editors can share one
	 * state map. The agent-expressions key becomes the prefix handed on to the picker.
	 */
	private static final String kConstructNameStateKey = "ConstructEditorPanel_ConstructName"; //$NON-NLS-1$
	private static final String kIsActiveStateKey = "ConstructEditorPanel_IsActive"; //$NON-NLS-1$
	private static final String kIsEditableStateKey = "ConstructEditorPanel_IsEditable"; //$NON-NLS-1$
	private static final String kJarFileNameStateKey = "ConstructEditorPanel_JarFileName"; //$NON-NLS-1$
	private static final String kAgentExpressionsStateKey = "ConstructEditorPanel_AgentExpressions"; //$NON-NLS-1$

	public BundleEditorPanel(IGenericServices genericServices, ThornhillBundle bundle,
			ThornhillUserInterface thornhillUI) {
		super(genericServices, bundle);

		// Must be set before initUI, which passes this UI to the agent expressions picker.
		fThornhillUI = thornhillUI;

		initUI();

		// Runs after initUI because the permission pass disables components that must already have
		// been added.
		finishSetup();
	}

	@Override
	protected void finishSetup() {
		super.finishSetup();

		// check permissions
		ThornhillBundle bundle = getThornhillBundle();
		// Write permission is checked against the domain that owns the bundle, through the bundle
		// manager's nexus manager.
		IDomain domain = bundle.getThornhillDomain().getDomain();
		Activity writeActivity = new Activity(Activity.kWrite, this);
		boolean hasPerm = bundle.getOwningBundleManager().getNexusManager().hasPermission(domain, writeActivity);

		// Enables or disables this panel and every descendant according to hasPerm.
		enforcePermissionsForComponentAndAllChildren(this, hasPerm);

		// Drag and drop is installed only with write permission, so a read-only editor accepts no
		// drops.
		if (hasPerm) {
			initTopLevelDragAndDrop(new DropConspirator());
		}
	}

	private void initUI() {
		setLayout(new SimpleVerticalLayout(1));

		IStringLocalizer local = getStringLocalizer();

		// The name field and active checkbox exist even when the meta section is hidden, because
		// setEditorState and the getters always touch them.
		fNameTextField = new WilyTextField(getGenericServices(), 22);
		fIsActiveCheckbox = new JCheckBox();

		if (editMetaInfo()) {
			TitleComponentPair[] pairs = new TitleComponentPair[2];

			String nameTitle = local.IStringLocalizer_getLocalizedString("Construct_Name"); //$NON-NLS-1$
			pairs[0] = new TitleComponentPair(nameTitle, fNameTextField);

			String activeTitle = local.IStringLocalizer_getLocalizedString("Active_State"); //$NON-NLS-1$
			pairs[1] = new TitleComponentPair(activeTitle, fIsActiveCheckbox);

			JPanel metaInfoPairsPanel = TitleComponentPairsPanelFactory
					.getDefaultTitleComponentPairsPanel(pairs, 0,
							getStringLocalizer());

			JPanel metaInfoPanel = new JPanel();
			metaInfoPanel.add(metaInfoPairsPanel);
			setupPanel(metaInfoPanel);
			add(metaInfoPanel);
		}

		fIsEditableCheckbox = new JCheckBox();
		// The user cannot toggle this box; its value comes only from a descriptor or from restored
		// state.
		fIsEditableCheckbox.setEnabled(false);
		fJarFileNameTextField = new WilyTextField(getGenericServices(), 20);

		// The picker is limited to constructs of the bundle's domain and receives the same
		// control-info flag that decides whether its section is shown.
		fAgentExpressionsPicker = new ProcessSpecifierPicker(getGenericServices(), fThornhillUI,
				new SimpleConstructFilter(getThornhillBundle().getThornhillDomain().getDomain()),
				editControlInfo()
				);

		if(editControlInfo())
		{
			
			TitleComponentPair[] pairs = new TitleComponentPair[2];

			String editableTitle = local.IStringLocalizer_getLocalizedString("Editable_State"); //$NON-NLS-1$
			pairs[0] = new TitleComponentPair(editableTitle, fIsEditableCheckbox);

			String jarFileNameTitle = local.IStringLocalizer_getLocalizedString("Bundle_JarFile_Name"); //$NON-NLS-1$
			pairs[1] = new TitleComponentPair(jarFileNameTitle, fJarFileNameTextField);

			JPanel controlInfoPanel = TitleComponentPairsPanelFactory
					.getDefaultTitleComponentPairsPanel(pairs,
							getStringLocalizer());
			setupPanel(controlInfoPanel);
			add(controlInfoPanel);

			JPanel agentExpressionsPanel = new JPanel(new BorderLayout());
			agentExpressionsPanel.add(fAgentExpressionsPicker, BorderLayout.CENTER);
			agentExpressionsPanel.add(Box.createHorizontalGlue(), BorderLayout.EAST);
			setupPanel(agentExpressionsPanel);
			add(agentExpressionsPanel);
			
		}

	}

	@Override
	protected void setEntireStateFromDescriptor(ESEBundleDescriptor descriptor) {
		// Loads every field regardless of which sections are editable, then locks the resource
		// fields if the bundle is a triage map bundle.
		setEntireStateFromBundleDescriptor(descriptor);
	}

	private void setEntireStateFromBundleDescriptor(ESEBundleDescriptor bundleDescriptor) {
		setEditorState(bundleDescriptor, false);

		setResourceFieldsStatus(AppMapAlertUtil.isTriageMapBundle(bundleDescriptor.getName()));
	}

	/**
	 * Used for drops: only the sections this editor may edit are overwritten.
	 */
	private void setEditableStateFromBundleDescriptor(ESEBundleDescriptor bundleDescriptor) {
		setEditorState(bundleDescriptor, true);

	}
	
	private void setEditorState(ESEBundleDescriptor bundleDescriptor, boolean isChange){
		// With isChange false, every field is loaded. With isChange true, only the permitted
		// sections are loaded. For example, if editMetaInfo is true and editControlInfo is false,
		// a drop copies the name and active flag but leaves the editable flag, jar name and agents
		// as they were.
		if (!isChange || editMetaInfo()) {
			setConstructName(bundleDescriptor.getName());
			setIsIndividuallyActive(bundleDescriptor.isIndividuallyActive());
		}
		if (!isChange || editControlInfo()) {
			setIsEditable(bundleDescriptor.isEditable());
			setJarFileName(bundleDescriptor.getJarFileName());
			setAgentNameSpecifiers(bundleDescriptor.getAgentExpressions());
		}
	}
	

	private void setResourceFieldsStatus( boolean isTriageMapBundle){
		// For a triage map bundle, the name, active flag and jar name are locked; the editable
		// checkbox and the agent picker are left unchanged here.
		boolean editStatus = !isTriageMapBundle;
		fNameTextField.setEditable(editStatus);
		fIsActiveCheckbox.setEnabled(editStatus);
		fJarFileNameTextField.setEditable(editStatus);
	}
	


	@Override
	protected ESEBundleDescriptor getDescriptorFromState() throws ConstructNotFoundException, BadlyFormedNameException,
			ESEDescriptorException {
		return getBundleDescriptorFromState();
	}

	private ESEBundleDescriptor getBundleDescriptorFromState() throws ConstructNotFoundException,
			BadlyFormedNameException, ESEDescriptorException {
		// The domain ID is taken from the bundle's current descriptor, not from any field, so
		// saving cannot move the bundle to another domain.
		ESEDomainID domainID = ((ThornhillBundle) getThornhillItem()).getCurrentESEBundleDescriptor().getDomainID();

		// The name is wrapped in a LocalizedStringMap. Parsing the agent expressions in the picker
		// can throw the declared name or descriptor exceptions.
		return new ESEBundleDescriptor(new LocalizedStringMap(getConstructName()), getIsIndividuallyActive(),
				getIsEditable(), getJarFileName(), domainID, getAgentNameSpecifiers());
	}

	public String getConstructName() {
		return fNameTextField.getText();
	}

	public boolean getIsIndividuallyActive() {
		return fIsActiveCheckbox.isSelected();
	}

	public boolean getIsEditable() {
		return fIsEditableCheckbox.isSelected();
	}

	public String getJarFileName() {
		return fJarFileNameTextField.getText();
	}

	public IAgentNameSpecifierIgnoringDomain[] getAgentNameSpecifiers() throws BadlyFormedNameException,
			ESEDescriptorException {
		return fAgentExpressionsPicker.getAgentNameSpecifiers();
	}

	private void setConstructName(String constructName) {
		fNameTextField.setText(constructName);
	}

	private void setIsIndividuallyActive(boolean isActive) {
		fIsActiveCheckbox.setSelected(isActive);
	}

	private void setIsEditable(boolean isEditable) {
		fIsEditableCheckbox.setSelected(isEditable);
	}

	private void setJarFileName(String fileName) {
		fJarFileNameTextField.setText(fileName);
	}

	private void setAgentNameSpecifiers(IAgentNameSpecifierIgnoringDomain[] processSpecifiers) {
		fAgentExpressionsPicker.setAgentNameSpecifiers(processSpecifiers);
	}

	public void IStateSaver_saveState(Map stateContainer, String keyPrefix) {
		// The booleans are boxed; restoreState unboxes them from the same keys.
		stateContainer.put(keyPrefix + kConstructNameStateKey, getConstructName());
		stateContainer.put(keyPrefix + kIsActiveStateKey, new Boolean(getIsIndividuallyActive()));

		stateContainer.put(keyPrefix + kIsEditableStateKey, new Boolean(getIsEditable()));
		stateContainer.put(keyPrefix + kJarFileNameStateKey, getJarFileName());
		fAgentExpressionsPicker.IStateSaver_saveState(stateContainer, keyPrefix + kAgentExpressionsStateKey);
	}

	/**
	 * Expects entries written by saveState under the same prefix; a missing active or editable
	 * entry makes the unboxing throw NullPointerException.
	 */
	public void IStateSaver_restoreState(Map stateContainer, String keyPrefix) {
		setConstructName((String) stateContainer.get(keyPrefix + kConstructNameStateKey));
		setIsIndividuallyActive(((Boolean) stateContainer.get(keyPrefix + kIsActiveStateKey)).booleanValue());

		setIsEditable(((Boolean) stateContainer.get(keyPrefix + kIsEditableStateKey)).booleanValue());
		setJarFileName((String) stateContainer.get(keyPrefix + kJarFileNameStateKey));
		fAgentExpressionsPicker.IStateSaver_restoreState(stateContainer, keyPrefix + kAgentExpressionsStateKey);
	}

	public void IValidatable_validate() throws ValidationException {
		IValidatable_validate(0 /* no constraints */);
	}

	public void IValidatable_validate(int validationConstraints) throws ValidationException {
		// An active bundle adds the requires-contents constraint before its child fields are
		// validated; an inactive bundle is checked without it.
		if (getIsIndividuallyActive()) {
			validationConstraints = ValidationUtilities.addValidationRequiresContentsToConstraints(validationConstraints);
		}

		ValidationUIUtilities.validateChildComponents(this, validationConstraints, true);
	}

	@Override
	protected IStringLocalizer getStringLocalizer() {
		return super.getStringLocalizer();
	}

	private ThornhillBundle getThornhillBundle() {
		return (ThornhillBundle) getThornhillItem();
	}

	@Override
	protected ExtendedActionMonitor getActionMonitor() {
		return super.getActionMonitor();
	}

	/**
	 * Accepts drops of management module items only, and uses this panel and the Thornhill UI for
	 * the drop handling.
	 */
	private class DropConspirator extends ADomainAwareLocalityAgnosticDropTargetConspirator {
		public DropConspirator() {
			super(BundleEditorPanel.this.getActionMonitor(), new ItemType[] { ManagementModuleItemType.kManagementModuleItemType },
					false, BundleEditorPanel.this, fThornhillUI);
		}

		public IExtendedAction IExtendedDropTargetConspirator_getItemsDroppedAction() {
			// A fresh action is created for each drop.
			return new TransferablesDroppedAction();
		}
	}

	protected class TransferablesDroppedAction extends AStateToggleTransferablesDroppedAction {
		private static final long serialVersionUID = -6193685463589901428L;

		public TransferablesDroppedAction() {
			super(BundleEditorPanel.this.getStringLocalizer(), "Drop Items", BundleEditorPanel.this);
		}

		public void bundleDropped(ThornhillBundle bundle, int index) {
			// Copies only the editable sections of the dropped bundle's current descriptor into
			// the fields, then records the panel's new state through this editor as the state
			// saver.
			setEditableStateFromBundleDescriptor(bundle.getCurrentESEBundleDescriptor());
			setNewStateFromStateSaver(BundleEditorPanel.this);
		}

	}
}
