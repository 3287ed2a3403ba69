/*
 * Provides the Swing editor for one metric grouping: a metric specifier picker plus two radio
 * buttons that choose where agent expressions come from. A descriptor is loaded into the shared
 * bundled fields, the picker and the radios, and the reverse path builds a new descriptor from the
 * same controls. State is saved and restored under a prefixed key, and dropping a metric grouping
 * copies its current descriptor into this editor. When resource alerts are switched on, groupings
 * recognised as resource or home page alerts get their editable fields disabled. Descriptor events
 * from the grouping are forwarded to the inherited asynchronous handlers.
 */
package com.dorratra.introscope.console.thornhill.ui.metricgrouping;

import com.dorratra.introscope.appmap.common.AppMapAlertUtil;
import com.dorratra.introscope.console.thornhill.manager.IGizmoEventListener;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.ThornhillMetricGrouping;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.ThornhillMetricGroupingEventAdapter;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dnd.ADomainAwareLocalityAgnosticDropTargetConspirator;
import com.dorratra.introscope.console.thornhill.ui.dnd.AStateToggleTransferablesDroppedAction;
import com.dorratra.introscope.console.thornhill.ui.util.AReversibleBundledConstructEditor;
import com.dorratra.introscope.console.thornhill.ui.util.BundledConstructEditorPanel;
import com.dorratra.introscope.console.thornhill.ui.util.IThornhillItemSelectionListener;
import com.dorratra.introscope.console.thornhill.ui.util.MetricSpecifierPicker;
import com.dorratra.introscope.console.thornhill.ui.util.SimpleConstructFilter;
import com.dorratra.introscope.console.thornhill.ui.util.ThornhillItemSelectionEvent;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.OldMetricSpecifier;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.ESEMetricGroupingDescriptor;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyFixedWidthMultiLineLabel;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.ExtendedJRadioButton;
import com.dorratra.ui.swing.WilyButtonGroup;
import com.dorratra.ui.swing.layout.SimpleVerticalLayout;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.util.validate.ValidationUIUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Subclass of the reversible bundled editor for metric grouping descriptors; the base drives it
 * through setEntireStateFromDescriptor, getDescriptorFromState and the state saver methods.
 */
public class MetricGroupingEditorPanel extends AReversibleBundledConstructEditor<ESEMetricGroupingDescriptor> {
	private static final long serialVersionUID = -1329049665807882755L;
	/**	ui	*/
	private MetricSpecifierPicker fFullAttributeSpecifierPicker;
	/**	listeners	*/
	private ThornhillMetricGroupingEventAdapter fMetricGroupingListener;
	
	/**	state save/restore	*/
	private static final String kMetricGroupingEditorStatePrefix="MetricGroupingEditorPanel_";
	
	private JPanel fPanelExpressions;
	private ExtendedJRadioButton fRadioMMAgentExprs;
	private ExtendedJRadioButton fRadioMGAgentExprs;
	/**
	 * Set first in tearDownEditorPanelSync and checked by the deferred bundle-sync runnable, so a
	 * runnable queued before teardown does nothing once it runs.
	 */
	private boolean fTornDown = false;
	
	/** Attributes and methods to support ResourceAlerts
	 */
	private boolean      fIsSystemAlert;
	private boolean      fIsHomePageAlert;
	/**
	 * Together with fIsHomePageAlert, computed from the descriptor on each load;
	 * setResourceFieldsStatus ORs the two into fIsSystemAlert.
	 */
	private boolean      fResourceAlert;
	
	/**
	 * The listener is created before initUI and finishSetup, so getConstructListener returns it
	 * rather than null if either reads it.
	 */
	public MetricGroupingEditorPanel(IGenericServices aGenericServices, ThornhillUserInterface thornhillUserInterface, ThornhillMetricGrouping thornhillMetricGrouping) {
		super(aGenericServices, thornhillUserInterface, thornhillMetricGrouping, 15, true);
		fMetricGroupingListener= new MetricGroupingListener();
		initUI();
		finishSetup(new DropConspirator());
	}

	private void initUI(){
		setLayout(new SimpleVerticalLayout(1));
		initBundledConstructEditorSharedUI(false);

		// Creates fFullAttributeSpecifierPicker, which the bundle listener and the radio button
		// listeners set up below all dereference.
		fPanelExpressions = setupExpressionsPanel();
		final JPanel panelRadioButtons = setupRadioButtonPanel();
		fConstructEditorPanel.addBundleChooserListener(new IThornhillItemSelectionListener() {
			// keep the picker's bundle in sync with the chosen module, unless already torn down
			public void IThornhillItemSelectionListener_valueChanged(ThornhillItemSelectionEvent e) {
				// Deferred onto the Swing event thread, so teardown can happen between the
				// selection event and run(); the flag is therefore checked inside the runnable
				// rather than here.
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						if(!fTornDown){
							fFullAttributeSpecifierPicker.setBundle(fConstructEditorPanel.getThornhillBundle());
						}						
					}
				});
			}
		});
		
		// When editControlInfo() is false, the radios and the picker are still built but never
		// added, so later calls on them still find objects rather than null.
		if (editControlInfo()) {
			final JPanel controlPanel = new JPanel();
			setupPanel(controlPanel);
			controlPanel.setLayout(new BorderLayout());
			controlPanel.add(panelRadioButtons, BorderLayout.NORTH);
			controlPanel.add(fPanelExpressions, BorderLayout.CENTER);
			add(controlPanel);
		}
	}
	
	private JPanel setupRadioButtonPanel() {
		fRadioMMAgentExprs = new ExtendedJRadioButton(getStringLocalizer().IStringLocalizer_getLocalizedString("MGEPUseMMAgentExpressions"));
		// Each button gets its own extra prefix, since IStateSaver_saveState below saves both
		// buttons under the same key prefix.
		fRadioMMAgentExprs.setExtraPrefix("ManagmentModule_");
		fRadioMGAgentExprs = new ExtendedJRadioButton(getStringLocalizer().IStringLocalizer_getLocalizedString("MGEPUseMGAgentExpressions"));
		fRadioMGAgentExprs.setExtraPrefix("MetricGrouping_");
		// The group makes the two choices mutually exclusive; neither is selected until
		// setEditorState or a state restore picks one.
		final WilyButtonGroup radioGroup = new WilyButtonGroup();
		radioGroup.add(fRadioMMAgentExprs);
		radioGroup.add(fRadioMGAgentExprs);
		// User clicks mirror the choice into the picker: the first button passes true, the second
		// false.
		fRadioMMAgentExprs.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				fFullAttributeSpecifierPicker.setUseMMAgentExpressions(true);
			}
		});
		fRadioMGAgentExprs.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				fFullAttributeSpecifierPicker.setUseMMAgentExpressions(false);
			}
		});
		final GridBagLayout radioGBL = new GridBagLayout();
		final GridBagConstraints radioGBC = new GridBagConstraints();
		
		// setup the radio button panel
		final JPanel panelRadioButtons = new JPanel(radioGBL);
		radioGBC.weightx=1;
		radioGBC.gridx=0;
		radioGBC.gridy=0;
		radioGBC.gridwidth=2;
		radioGBC.fill=GridBagConstraints.HORIZONTAL;		
		radioGBL.setConstraints(fRadioMMAgentExprs, radioGBC);
		panelRadioButtons.add(fRadioMMAgentExprs);
		// gridy goes 0, then 1 here, then 2 before the second button, so that button is placed in
		// row 2.
		radioGBC.gridy++;
		
		radioGBC.gridwidth=1;
		radioGBC.gridx=0;
		radioGBC.gridy++;
		radioGBC.gridwidth=2;
		radioGBC.fill=GridBagConstraints.HORIZONTAL;		
		radioGBL.setConstraints(fRadioMGAgentExprs, radioGBC);
		panelRadioButtons.add(fRadioMGAgentExprs);
		radioGBC.gridy++;

		radioGBC.gridwidth = 1;
		return panelRadioButtons;
	}

	private JPanel setupExpressionsPanel() {
		// expressions panel
		final JPanel panelExpressions = new JPanel(new BorderLayout());
		TitledBorder titledBorder=new TitledBorder(getStringLocalizer().IStringLocalizer_getLocalizedString("MGEPExpressions"));
		panelExpressions.setBorder(titledBorder);
		// setup metric specifier picker
		fFullAttributeSpecifierPicker = new MetricSpecifierPicker(getGenericServices(), getThornhillUserInterface(), new SimpleConstructFilter(getThornhillBundledConstruct()),hasEditPermission());
		panelExpressions.add(fFullAttributeSpecifierPicker, BorderLayout.CENTER);
		return panelExpressions;
	}
	
	private ThornhillMetricGrouping getThornhillMetricGrouping() {
		return (ThornhillMetricGrouping) getThornhillConstruct();
	}

	/**
	 * The flag is raised before anything is torn down, so bundle-sync runnables still queued skip
	 * the picker; the picker itself is torn down last.
	 */
	public void tearDownEditorPanelSync(){
		fTornDown=true;
		super.tearDownEditorPanelSync();
		fFullAttributeSpecifierPicker.teardown();
	}

	protected IGizmoEventListener getConstructListener() {
		return fMetricGroupingListener;
	}

	/**
	 * The shared bundled fields and the picker are loaded first. The two alert flags are then
	 * computed, and both must be set before setResourceFieldsStatus reads them.
	 */
	protected void setEntireStateFromDescriptor(ESEMetricGroupingDescriptor metricGroupingDescriptor) {
		setEntireStateFromMetricGroupingDescriptor(getThornhillMetricGrouping(), metricGroupingDescriptor);
		
		if(isResourceAlertsEnabled()){
			setResourceAlertFlag(metricGroupingDescriptor);
			setHomePageFlag(metricGroupingDescriptor);
			setResourceFieldsStatus();
		}		
	}
	
	private void setResourceFieldsStatus(){
		// Example: home page true and resource false gives a system alert, so status is false and
		// the shared fields, the picker and both radios are disabled.
		fIsSystemAlert = fIsHomePageAlert || fResourceAlert;		
		boolean status = !fIsSystemAlert;
		
		((BundledConstructEditorPanel) getConstructEditorPanel()).setResourceFieldsStatus(status);
		fFullAttributeSpecifierPicker.setMetricSpecifierEnabled(status);
		fRadioMMAgentExprs.setEnabled(status);
		fRadioMGAgentExprs.setEnabled(status);
		
	}
	
	/**
	 * If the bundle cannot be found, the flag is false, so this check alone never disables the
	 * fields.
	 */
	private void setResourceAlertFlag(ESEMetricGroupingDescriptor metricGroupingDescriptor){
		try{
			String moduleName = getThornhillBundledConstruct().getThornhillBundle().getName();
			fResourceAlert = AppMapAlertUtil.isResourceAlert(metricGroupingDescriptor.getName(), moduleName);
		}catch(ConstructNotFoundException cnfe){
			fResourceAlert = false;
		}
	}
	
	private void setHomePageFlag(ESEMetricGroupingDescriptor metricGroupingDescriptor){
		try{
			String moduleName = getThornhillBundledConstruct().getThornhillBundle().getName();
			fIsHomePageAlert = AppMapAlertUtil.isHomePageMG(metricGroupingDescriptor.getName(), moduleName);
		}catch(ConstructNotFoundException cnfe){
			fIsHomePageAlert = false;
		}
	}
	
	
	/**
	 * Shared by descriptor loading and by the drop action; neither path recomputes the resource
	 * alert flags.
	 */
	private void setEntireStateFromMetricGroupingDescriptor(ThornhillMetricGrouping thornhillMetricGrouping, ESEMetricGroupingDescriptor metricGroupingDescriptor){
		super.setEntireStateFromBundledDescriptor(metricGroupingDescriptor);
		setEditorState(thornhillMetricGrouping, metricGroupingDescriptor);
	}

	private void setEditorState(ThornhillMetricGrouping thornhillMetricGrouping, ESEMetricGroupingDescriptor metricGroupingDescriptor) {
		setMetricSpecifier(thornhillMetricGrouping, metricGroupingDescriptor.getMetricSpecifier());
		boolean useAgentExpressionFromManagementModule = metricGroupingDescriptor.isUseAgentExpressionFromManagementModule();
		// Exactly one radio ends up selected. The picker is then updated directly rather than
		// relying on the button listeners.
		if(useAgentExpressionFromManagementModule){
			fRadioMMAgentExprs.setSelected(true);
		}else{
			fRadioMGAgentExprs.setSelected(true);
		}
		fFullAttributeSpecifierPicker.setUseMMAgentExpressions(useAgentExpressionFromManagementModule);
		
		// Runs after the values are set, so permissions can override the enabled state of freshly
		// loaded controls.
		setEnabledStateBasedOnPermissions();
	}
	
	/**
	 * If the grouping's bundle cannot be found, the specifier is still set but the picker keeps
	 * whatever bundle it had before.
	 */
	protected void setMetricSpecifier(ThornhillMetricGrouping thornhillMetricGrouping, OldMetricSpecifier spec){
		fFullAttributeSpecifierPicker.setMetricSpecifier(spec);
		try{
			fFullAttributeSpecifierPicker.setBundle(thornhillMetricGrouping.getThornhillBundle());
		}catch(ConstructNotFoundException cnfe){
		}
	}

	protected ESEMetricGroupingDescriptor getDescriptorFromState() throws ConstructNotFoundException, BadlyFormedNameException, ESEDescriptorException {
		return getMetricGroupingDescriptorFromState();
	}

	private ESEMetricGroupingDescriptor getMetricGroupingDescriptorFromState() throws ConstructNotFoundException, BadlyFormedNameException, ESEDescriptorException {
		// Combines the shared bootstrap fields, the radio choice and the picker's specifier;
		// exceptions from building the specifier propagate to the caller.
		return new ESEMetricGroupingDescriptor(getESEBootstrapDescriptor(), getUseMMAgentExprs(), getMetricSpecifier());
	}

	/**
	 * @return Returns the useMMAgentExprs.
	 */
	private boolean getUseMMAgentExprs() {
		// False means the grouping's own expressions, which includes the case where neither radio
		// is selected.
		return fRadioMMAgentExprs.isSelected();
	}

	private OldMetricSpecifier getMetricSpecifier() throws BadlyFormedNameException, ESEDescriptorException {
		return fFullAttributeSpecifierPicker.getMetricSpecifier();
	}

	/**
	 * Every piece is stored under keyPrefix plus the class prefix, for example "A_" becomes
	 * "A_MetricGroupingEditorPanel_"; IStateSaver_restoreState uses the same prefix and the same
	 * order.
	 */
	public void IStateSaver_saveState(Map stateContainer, String keyPrefix) {
		super.IStateSaver_saveState(stateContainer,keyPrefix+kMetricGroupingEditorStatePrefix);
		fFullAttributeSpecifierPicker.IStateSaver_saveState(stateContainer,keyPrefix+kMetricGroupingEditorStatePrefix);
		fRadioMMAgentExprs.IStateSaver_saveState(stateContainer,keyPrefix+kMetricGroupingEditorStatePrefix);
		fRadioMGAgentExprs.IStateSaver_saveState(stateContainer,keyPrefix+kMetricGroupingEditorStatePrefix);
	}
	
	protected ExtendedActionMonitor getActionMonitor() {
		return super.getActionMonitor();
	}
	
	protected IStringLocalizer getStringLocalizer() {
		return super.getStringLocalizer();
	}

    /**
     * Always true for this editor, regardless of its state.
     */
    public boolean isHistoricalRangeSupported() {
		return true;
    }

	/**
	 * The picker's bundle is reapplied after its restore, and a missing bundle is ignored. The
	 * resource field status reuses the flags from the last descriptor load without recomputing
	 * them.
	 */
	public void IStateSaver_restoreState(Map stateContainer, String keyPrefix) {
		super.IStateSaver_restoreState(stateContainer,keyPrefix+kMetricGroupingEditorStatePrefix);
		fFullAttributeSpecifierPicker.IStateSaver_restoreState(stateContainer,keyPrefix+kMetricGroupingEditorStatePrefix);
		try{
			fFullAttributeSpecifierPicker.setBundle(getThornhillMetricGrouping().getThornhillBundle());
		}catch (ConstructNotFoundException cnfe) {
			//dont worry about this now.
		}
		fRadioMMAgentExprs.IStateSaver_restoreState(stateContainer,keyPrefix+kMetricGroupingEditorStatePrefix);
		fRadioMGAgentExprs.IStateSaver_restoreState(stateContainer,keyPrefix+kMetricGroupingEditorStatePrefix);
		
		if(isResourceAlertsEnabled()){
			setResourceFieldsStatus();
		}
	}

	private class DropConspirator extends ADomainAwareLocalityAgnosticDropTargetConspirator {
		public DropConspirator() {
			// Accepts only metric grouping items and routes drops to TransferablesDroppedAction.
			super(MetricGroupingEditorPanel.this.getActionMonitor(),new ItemType[]{MetricGroupingItemType.kMetricGroupingItemType}, false, MetricGroupingEditorPanel.this, MetricGroupingEditorPanel.this.getThornhillUserInterface());
		}
		public IExtendedAction IExtendedDropTargetConspirator_getItemsDroppedAction() {
			return new TransferablesDroppedAction();
		}	
	}

	protected class TransferablesDroppedAction extends AStateToggleTransferablesDroppedAction {
		private static final long serialVersionUID = -1578342546956565590L;

		public TransferablesDroppedAction() {
			super(MetricGroupingEditorPanel.this.getStringLocalizer(), "Drop Items", MetricGroupingEditorPanel.this);
		}

		/**
		 * The dropped grouping's current descriptor is applied against this editor's own grouping,
		 * so the picker keeps this grouping's bundle. This panel is then handed to
		 * setNewStateFromStateSaver.
		 */
		public void metricGroupingDropped(ThornhillMetricGrouping thornhillMetricGrouping, int index) throws ExtendedActionException {
			MetricGroupingEditorPanel.this.setEntireStateFromMetricGroupingDescriptor(MetricGroupingEditorPanel.this.getThornhillMetricGrouping(), thornhillMetricGrouping.getCurrentESEMetricGroupingDescriptor());
			setNewStateFromStateSaver(MetricGroupingEditorPanel.this);
		}
	}
	
	protected void noticeDescriptorChangedAsync() {
		super.noticeDescriptorChangedAsync();
	}

	protected void noticeRewindCompleteAsync() {
		super.noticeRewindCompleteAsync();
	}

	public void IValidatable_validate(int flags) throws ValidationException {
		// Validates every child component with the given flags, so one invalid child control fails
		// the whole editor.
		ValidationUIUtilities.validateChildComponents(this, flags, true);
	}
	
	/**
	 * Forwards descriptor-changed and rewind-complete events to the inherited asynchronous notice
	 * methods; returned by getConstructListener.
	 */
	public class MetricGroupingListener extends ThornhillMetricGroupingEventAdapter {
		public void IGizmoEventListener_gizmoDescriptorChanged(ThornhillGizmoEvent event) {
			MetricGroupingEditorPanel.this.noticeDescriptorChangedAsync();
		}
		public void IGizmoEventListener_gizmoRewindComplete(ThornhillGizmoEvent event) {
			MetricGroupingEditorPanel.this.noticeRewindCompleteAsync();
		}
	}
	
	/**
	 * Multi-line label whose wrap width follows the current width of another component, less a
	 * fixed offset.
	 */
	public class WilyFixedWidthDependentMultiLineLabel extends WilyFixedWidthMultiLineLabel {
		private static final long serialVersionUID = 516955836694220659L;
		private Component fDependentComponent;
		private int fOffset;
		
		public WilyFixedWidthDependentMultiLineLabel(String messageText, Component dependentComponent, int offset) {
			super(messageText, 100);
			fDependentComponent = dependentComponent;
			fOffset=offset;
		}
		
		public Dimension getPreferredSize() {
			Insets insets = getInsets();
			// Example: dependent width 300, offset 20 and insets 5 and 5 give 270; a result below
			// 0 is clamped to 0.
			int width = Math.max(fDependentComponent.getWidth() - fOffset - insets.left - insets.right, 0);
			// Only resets the width when it changes, so repeated layout passes with a stable size
			// leave the label untouched.
			if (getMaxMessageWidthInPixels()!=width)
				setMaxMessageWidthInPixels(width);
			return super.getPreferredSize();
		}
	}
	
	/** Reads the server property that switches resource alerts on or off.
	 * @return boolean - true if resource alerts are enabled
	 * 					 false otherwise
	 */
	private boolean isResourceAlertsEnabled(){		
		// Passes true as the fallback value, so the alert checks above run whenever the property
		// does not turn them off.
		return getThornhillUserInterface().getAllManagersHandle().getPreferencesManager().getServerPropertyAsSafeBoolean("introscope.enterprisemanager.resourcealerts.enabled", true);
	}
}
