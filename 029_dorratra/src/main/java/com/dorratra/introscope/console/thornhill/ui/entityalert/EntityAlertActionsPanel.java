package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.alertaction.ThornhillAlertAction;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.ui.ConstructTableModel;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.alert.Messages;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertLevelType;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertTriggerModeType;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.EntityAlertActionsTableModel;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.EntityAlertEntityType;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.EntityAlertModel;
import com.dorratra.introscope.console.thornhill.ui.util.CompoundConstructFilter;
import com.dorratra.introscope.console.thornhill.ui.util.ConstructExclusionFilter;
import com.dorratra.introscope.console.thornhill.ui.util.ConstructInclusionFilter;
import com.dorratra.introscope.console.thornhill.ui.util.ConstructTablePanel;
import com.dorratra.introscope.console.thornhill.ui.util.ConstructTwoTableChooser;
import com.dorratra.introscope.console.thornhill.ui.util.IConstructFilter;
import com.dorratra.introscope.console.thornhill.ui.util.InvalidConstructExclusionFilter;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.server.beans.properties.IPropertyService;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;
import com.dorratra.introscope.spec.server.type.AlertActionItemType;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.WilyFieldListener;
import com.dorratra.ui.WilyMultiLineLabel;
import com.dorratra.ui.WilyQuantizedDurationPanel;
import com.dorratra.ui.vpat.AccessibilityUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Panel for alert action configuration
 */
public class EntityAlertActionsPanel extends AEntityAlertPanel implements KWilyUserInterfaceConstants
{
	/** Serial version ID */
	private static final long serialVersionUID = 2823019188398784973L;

	/** Check box indicating whether status of alert should be broadcast */
	private JCheckBox fBroadcastStatusCheckbox;

	/** Listener for broadcast status check box */
	private BroadcastStatusChangeListener fBroadcastStatusChangeListener;

	/** Alert trigger condition for this alert */
	private AlertTriggerModePicker fTriggerModePicker;

	/** Trigger delay for this alert */
	private WilyQuantizedDurationPanel fDelayPanel;

	/** Picker for selecting alert actions */
	private ConstructTwoTableChooser fActionsChooser;

	/** Table panel showing available actions for this alert */
	private ConstructTablePanel fAvailableActionsPanel;

	/** Table panel showing actions included in this alert */
	private EntityAlertActionsTablePanel fIncludedActionsPanel;
	
	/** Indicates whether broadcast checkbox should be enabled (based on catalyst configuration) */
	private boolean fEnableBroadcast;

	/**
	 * Create a new EntityAlertActionsPanel
	 *
	 * @param workingDataModel Alert configuration data
	 * @param originalDataModel Original model when dialog was first opened
	 * @param uiServices services for user interface
	 * @param metricPrefix Metric prefix for alert
	 */
	public EntityAlertActionsPanel(EntityAlertModel workingDataModel, EntityAlertModel originalDataModel, IUserInterfaceServices uiServices, AgentMetricPrefix metricPrefix)
	{
		// initUI must run first: loadDataModel writes into the picker, delay panel, checkbox and
		// chooser that initUI creates.
		super(workingDataModel, originalDataModel, uiServices, metricPrefix);
		initUI();
		loadDataModel();
	}

	/**
	 * initialize the ui
	 */
	private void initUI()
	{
		setBorder(kStandardDialogBorder);
		setLayout(new BorderLayout(12, 12));

		// top panel containing trigger condition and delay
		Component triggerConditionPane = createTriggerConditionPane();
		add(triggerConditionPane, BorderLayout.NORTH);

		// center panel containing actions table and include/exclude buttons
		Component actionsPane = createActionsPane();
		add(actionsPane, BorderLayout.CENTER);

		// Add production broadcast status choice unless this is a business service
		if( fWorkingDataModel.getEntityType() != EntityAlertEntityType.BUSINESS_SVC )
		{
			Component broadcastPane = createBroadcastPane();
			add(broadcastPane, BorderLayout.SOUTH);
		}
	}

	//=================================================
	// Class implementation

	/** @return boolean whether alert triage service configured (to enable broadcast) */
	public boolean isCatalystConfigured()
	{
		return fEnableBroadcast;
	}

	/**
	 * Broadcast counts as configured only when the catalyst host property is set and non-empty.
	 * Any exception while querying is logged and treated as not configured, so the panel still
	 * builds.
	 */
	private boolean checkCatalystConfigured() {
		try {
			// Query the property service for the catalyst destination host
			IPropertyService propertyService = MessageServiceFactory2.getService(getUserInterfaceServices().getMainPO(), IPropertyService.class);
			String catalystIP = propertyService.getProperty("introscope.apm.catalyst.triagemapalert.snmp.destination.host.ip"); //$NON-NLS-1$
			if( catalystIP != null && !catalystIP.isEmpty() ) return true;
		}
		catch(Exception e) {
			getGenericServices().IGenericServices_getModuleFeedback().error(Messages.getString("EntityAlertActionsPanel.Log_CatalystConfigurationQueryError")); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * Create panel to show broadcast status choice
	 * @return Component representing panel for broadcast status
	 */
	private Component createBroadcastPane()
	{
		JPanel panel = new JPanel(new BorderLayout(12,12));

		// Set enable broadcast status based on wether catalyst properties are set
		fEnableBroadcast = checkCatalystConfigured();

		// create horizontal divider line
		panel.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.NORTH);

		// Create checkbox and text for label
		JPanel broadcastOptionsPanel = new JPanel();
		broadcastOptionsPanel.setLayout(new BoxLayout(broadcastOptionsPanel, BoxLayout.PAGE_AXIS));

		JLabel broadcastOptionsLabel = new JLabel(Messages.getString("EntityAlertActionsPanel.BroadcastOptionsLabel"));
		// The label and checkbox are shown but disabled when broadcast is not configured, so the
		// option is visible yet cannot be changed.
		broadcastOptionsLabel.setEnabled(fEnableBroadcast);
		broadcastOptionsPanel.add(broadcastOptionsLabel);

		// Indent the checkbox to align with other fields
		Border checkboxIndent = BorderFactory.createEmptyBorder(5, 10, 2, 2);

		fBroadcastStatusCheckbox = new JCheckBox(Messages.getString("EntityAlertActionsPanel.BroadcastStatus"));
		fBroadcastStatusCheckbox.setBorder(checkboxIndent);
		// The listener copies the current selection into the model on every change event, so
		// repeated events only rewrite the same value.
		fBroadcastStatusChangeListener = new BroadcastStatusChangeListener();
		fBroadcastStatusCheckbox.addChangeListener(fBroadcastStatusChangeListener);
		fBroadcastStatusCheckbox.setEnabled(fEnableBroadcast);
		broadcastOptionsPanel.add(fBroadcastStatusCheckbox);

		panel.add(broadcastOptionsPanel, BorderLayout.WEST);

		// Without a catalyst host the text tells the user how to configure broadcast instead of
		// explaining it.
		String broadcastInstructionsKey = (fEnableBroadcast) ? "EntityAlertActionsPanel.BroadcastLabel" : "EntityAlertActionsPanel.BroadcastConfigureLabel";
		final WilyMultiLineLabel broadcastInstructions = new WilyMultiLineLabel(Messages.getString(broadcastInstructionsKey)); //$NON-NLS-1$
		// indent left to align with checkbox text
		broadcastInstructions.setBorder(BorderFactory.createEmptyBorder(0, 80, 0, 0));
		broadcastInstructions.setWrapStyleWord(true);
		broadcastInstructions.setLineWrap(true);
		panel.add(broadcastInstructions, BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Create panel to show include and exclude options for actions
	 *
	 * @return component showing actions options
	 */
	private Component createActionsPane()
	{
		JPanel panel = new JPanel(new BorderLayout());

		// Make sure the storage bundle exists before building the tables
		ThornhillBundle adminBundle = EntityAlertDialog.getStorageBundle( getUserInterfaceServices() );
		// With no storage bundle the panel stays empty and the chooser and table fields stay null.
		if( adminBundle == null ) {
			getModuleFeedback().error(Messages.getString("EntityAlertActionsPanel.Log_AdminBundleAccessError", "Triage Map Configurations")); //$NON-NLS-1$
			return panel;
		}

		// The same base filter goes to both the available table and the chooser. The exclusion and
		// inclusion filters are handed to the chooser so it can move actions between the two
		// tables.
		IConstructFilter constructFilter = new EntityAlertActionsConstructFilter(adminBundle);
		ConstructExclusionFilter availableFilter = new ConstructExclusionFilter();
		CompoundConstructFilter availableConstructsCompoundFilter = new CompoundConstructFilter(constructFilter, availableFilter, new InvalidConstructExclusionFilter());

		fAvailableActionsPanel = new ConstructTablePanel(getGenericServices(), getThornhillUI(),
				availableConstructsCompoundFilter, AlertActionItemType.kAlertActionItemType, true, false, false, false, false);
		fAvailableActionsPanel.setAccessibleName(Messages.getString("EntityAlertActionsPanel.AvailableActionsLabel")); //$NON-NLS-1$
		ConstructInclusionFilter includedFilter = new ConstructInclusionFilter();
		fIncludedActionsPanel = new EntityAlertActionsTablePanel(getGenericServices(), getThornhillUI(), includedFilter, new SelectedActionsListener(), new RowDataCallback());
		fIncludedActionsPanel.setAccessibleName(Messages.getString("EntityAlertActionsPanel.SelectedActionsLabel")); //$NON-NLS-1$

		fActionsChooser = new ConstructTwoTableChooser(getGenericServices(), getThornhillUI(), constructFilter,
				AlertActionItemType.kAlertActionItemType, false, null, fAvailableActionsPanel, availableFilter, fIncludedActionsPanel, includedFilter);
		// Setting both preferred and minimum size keeps the chooser at 650x200 when the dialog
		// shrinks.
		fActionsChooser.setPreferredSize(new Dimension(650, 200));
		fActionsChooser.setMinimumSize(new Dimension(650, 200));

		panel.add(fActionsChooser, BorderLayout.WEST);

		return panel;
	}

	/**
	 * Create panel to enter trigger condition and delay
	 *
	 * @return Component created panel
	 */
	private Component createTriggerConditionPane()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		// Instructions
		final WilyMultiLineLabel instructionsLabel = new WilyMultiLineLabel(Messages.getString("EntityAlertActionsPanel.InstructionsLabel", "Triage Map Configurations")); //$NON-NLS-1$ //$NON-NLS-2$
		instructionsLabel.setLineWrap(true);
		instructionsLabel.setWrapStyleWord(true);
		panel.add(instructionsLabel);

		JPanel controlPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(12, 0, 20, 0);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;

		String triggerModeTitle = Messages.getString("EntityAlertActionsPanel.TriggerModeLabel"); //$NON-NLS-1$
		controlPanel.add(new JLabel(triggerModeTitle), gbc);

		fTriggerModePicker = new AlertTriggerModePicker();
		AccessibilityUtils.setFormFieldAccessibleTitle(triggerModeTitle, fTriggerModePicker);
		gbc.gridx++;
		gbc.insets = new Insets(12, 5, 20, 0);
		controlPanel.add(fTriggerModePicker, gbc);
		fTriggerModePicker.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The mode goes into the model first, then the delay is redisplayed from the
				// model, so the panel shows the delay the model holds after the mode change.
				fWorkingDataModel.setTriggerMode(getTriggerMode());
				setTriggerDelay(fWorkingDataModel.getTriggerDelay());
			}
		});

		gbc.gridx++;
		gbc.insets = new Insets(12, 30, 20, 0);
		JLabel delayTitleLabel = new JLabel(Messages.getString("EntityAlertActionsPanel.DelayLabel")); //$NON-NLS-1$
		controlPanel.add(delayTitleLabel, gbc);
		AccessibilityUtils.setWilyOnFocusBorder(delayTitleLabel);

		gbc.gridx++;
		gbc.insets = new Insets(12, 5, 20, 0);
		// The delay panel is quantized to the master clock quantum, so only multiples of that
		// interval can be entered.
		fDelayPanel = new WilyQuantizedDurationPanel(getGenericServices(), getUserInterfaceServices().getAllManagersHandle().getFeatureManager().getMasterClockQuantumInSeconds(), false);
		fDelayPanel.addWilyFieldListener(new WilyFieldListener()
		{
			@Override
			public void fieldChanged()
			{
				// The model stores the delay in whole seconds.
				fWorkingDataModel.setTriggerDelay(getTriggerDelay());
			}
		});
		fDelayPanel.setFieldAccessibleName(delayTitleLabel.getText());

		controlPanel.add(fDelayPanel, gbc);

		// This empty filler has weightx 1 and takes all extra width, which keeps the label, picker
		// and delay fields packed to the left.
		gbc.gridx++;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		controlPanel.add(new JPanel(), gbc);

		panel.add(controlPanel);
		panel.add(new JSeparator(SwingConstants.HORIZONTAL));
		return panel;
	}

	/**
	 * Get the selected trigger mode
	 *
	 * @return selected trigger mode
	 */
	protected AlertTriggerModeType getTriggerMode()
	{
		return (AlertTriggerModeType) fTriggerModePicker.getSelectedItem();
	}

	/**
	 * Set the displayed trigger mode
	 *
	 * @param triggerMode mode to display
	 */
	protected void setTriggerMode(AlertTriggerModeType triggerMode)
	{
		fTriggerModePicker.setSelectedItem(triggerMode);
	}

	/**
	 * Get trigger delay displayed in panel
	 *
	 * @return displayed trigger delay
	 */
	private int getTriggerDelay()
	{
		// Integer division truncates: 15500 ms gives 15 s.
		return (int) (fDelayPanel.getDurationInMillis() / 1000);
	}

	/**
	 * Set the trigger delay displayed in the panel
	 *
	 * @param delay new delay to display
	 */
	private void setTriggerDelay(int delay)
	{
		fDelayPanel.setDurationInSeconds(delay);
	}

	/**
	 * Get the state of the broadcast status checkbox
	 *
	 * @return boolean if broadcast status checkbox is checked
	 */
	protected boolean getBroadcastStatus()
	{
		// The checkbox is null for business services, which then always report no broadcast.
		if( fBroadcastStatusCheckbox == null ) return false;
			
		return(fBroadcastStatusCheckbox.isSelected());
	}

	/**
	 * Set state of broadcast status checkbox
	 *
	 * @param broadcast boolean new state of broadcast status checkbox
	 */
	protected void setBroadcastStatus(boolean broadcast)
	{
		// This assumes the checkbox exists, so callers must check for null first.
		fBroadcastStatusCheckbox.setSelected(broadcast);
	}

	/**
	 * Set the trigger actions to display
	 *
	 * @param actionIDs set of action ids to display as included actions
	 */
	protected void setTriggerActions(Set<ESEAlertActionID> actionIDs)
	{
		// Without a storage bundle no chooser was built, so there is nothing to display.
		if (fActionsChooser == null) return;

		// The array is filled in the set's iteration order, one lookup per ID.
		ThornhillAlertAction[] thornhillAlertActions = new ThornhillAlertAction[actionIDs.size()];
		int i = 0;
		for (ESEAlertActionID actionID : actionIDs)
		{
			thornhillAlertActions[i++] = getThornhillUI().getAllManagersHandle().getAlertActionManager().lookupAlertAction(actionID);
		}
		fActionsChooser.setIncludedConstructs(thornhillAlertActions);
	}

	//=================================================
	// Class implementation -- AEntityAlertPanel

	/**
	 * Load the model data into the ui 
	 */
	@Override
	protected void loadDataModel()
	{
		// With no model the controls keep their defaults.
		if (fWorkingDataModel == null) return;

		if (fBroadcastStatusCheckbox != null)
		{
			// Selecting the checkbox fires the change listener, which writes the same value back
			// into the model.
			setBroadcastStatus(fWorkingDataModel.getBroadcastStatus());
		}
		setTriggerMode(fWorkingDataModel.getTriggerMode());
		// The model's delay is applied after the mode so that the stored delay is what ends up
		// displayed.
		setTriggerDelay(fWorkingDataModel.getTriggerDelay());
		setTriggerActions(fWorkingDataModel.getAllAlertActions());
	}

	/**
	 * Listener for changes in broadcast status checkbox
	 */
	private class BroadcastStatusChangeListener implements ChangeListener
	{
		@Override
		public void stateChanged(ChangeEvent changeEvent)
		{
			fWorkingDataModel.setBroadcastStatus(getBroadcastStatus());
		}
	}

	@Override
	public void refreshUI()
	{
		// The delay field is editable only for trigger modes that support a delay.
		fDelayPanel.setEnabled(fWorkingDataModel.getTriggerMode().supportsDelay());
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhill.ui.entityalert.AEntityAlertPanel#isValidState()
	 */
	@Override
	public boolean isValidState()
	{
		// Valid means every included action is also in the model. Extra model actions are not
		// checked, and an empty included list is valid. The cast requires the chooser to hold only
		// alert action IDs.
		if (fActionsChooser == null) return true;
		AESEConstructID[] includedActions = fActionsChooser.getIncludedConstructIDs();
		Set<ESEAlertActionID> modelActions = fWorkingDataModel.getAllAlertActions();
		
		// Make sure every included action is also present in the working data model
		for( AESEConstructID constructID : includedActions ) {
			ESEAlertActionID actionID = (ESEAlertActionID)constructID;
			if( !modelActions.contains(actionID) ) return false;
		}
		return true;
	}

	/**
	 * Check the included actions and show an error dialog if they are not valid
	 *
	 * @return true if the included actions are valid
	 */
	public boolean validateActions() {
		// The error dialog appears only when the state is invalid.
		if( isValidState() ) return true;
		
		// Show an error dialog
		JOptionPane.showMessageDialog(EntityAlertActionsPanel.this,
				Messages.getString("EntityAlertDialog.InvalidActionsMessage"), //$NON-NLS-1$
				Messages.getString("EntityAlertDialog.InvalidActionsTitle"), //$NON-NLS-1$
				JOptionPane.ERROR_MESSAGE);
		return false;
	}

	//=================================================
	// Inner classes
	private class SelectedActionsListener implements TableModelListener
	{
		@Override
		public synchronized void tableChanged(TableModelEvent e)
		{
			AESEConstructID[] includedActions = fActionsChooser.getIncludedConstructIDs();

			// Detect changes to included actions list
			if( e.getColumn() == -1 ) {
				// Building a set removes duplicate IDs before comparing sizes.
				Set<AESEConstructID> actionIds = new HashSet<AESEConstructID>(Arrays.asList(includedActions));
				int eventType = e.getType();

				// If the included list is not larger than the working data model,
				// treat the change as a removal
				if( actionIds.size() <= fWorkingDataModel.getAllAlertActions().size() )
					eventType = TableModelEvent.DELETE;

				// Update it in the working data model
				if( eventType == TableModelEvent.INSERT ) {
					// Rows are rebuilt only when actions were actually added, so their Danger and
					// Caution cells are read from the model again.
					if( fWorkingDataModel.addMissingAlertActions(actionIds) > 0 )
						fIncludedActionsPanel.reset();		// Force caution/danger columns to get set
				}
				else if( eventType == TableModelEvent.DELETE ) {
					fWorkingDataModel.removeMissingAlertActions(actionIds);
				}
				// A row-level change never falls through to the per-cell alert level handling
				// below.
				return;
			}

			// Don't do anything if this isn't an alert level column
			if (!(fIncludedActionsPanel.isAlertLevelColumn(e.getColumn())))
			{
				return;
			}

			// Get the modified alert action and the check box value
			TableModel model = (TableModel) e.getSource();
			// Column 0 of every row holds the construct wrapper.
			AThornhillConstruct modifiedConstruct = ((ConstructTableModel.ConstructWrapper) model.getValueAt(e.getFirstRow(), 0)).getConstruct();
			ESEAlertActionID modifiedAction = (ESEAlertActionID)modifiedConstruct.getESEGizmoID();
			
			Boolean value = (Boolean) model.getValueAt(e.getFirstRow(), e.getColumn());

			// If set to true, add it to the proper collection. 
			if (value)
			{
				// The edited column decides which alert level's collection changes.
				fWorkingDataModel.addAlertAction(fIncludedActionsPanel.getAlertLevel(e.getColumn()), modifiedAction);
			}
			// Otherwise remove it from the proper collection.
			else
			{
				fWorkingDataModel.removeAlertAction(fIncludedActionsPanel.getAlertLevel(e.getColumn()), modifiedAction);
			}
		}
	}

	/**
	 * Row data callback for included/caution/danger actions table. 
	 */
	private class RowDataCallback implements EntityAlertActionsTableModel.IRowDataCallback
	{
		/* (non-Javadoc)
		 * @see com.dorratra.introscope.console.thornhill.ui.entityalert.model.EntityAlertActionsTableModel.IRowDataCallback#addRowDataForConstruct(com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct, 
		 * java.util.Vector)
		 */
		@Override
		public Vector<Object> addRowDataForConstruct(AThornhillConstruct construct, Vector<Object> rowData)
		{
			// Danger is added before Caution; this order must match the kDangerColumn and
			// kCautionColumn positions in the table model.
			rowData.add(fWorkingDataModel.getAlertActions(AlertLevelType.DANGER).contains(construct.getESEGizmoID()));
			rowData.add(fWorkingDataModel.getAlertActions(AlertLevelType.CAUTION).contains(construct.getESEGizmoID()));
			return rowData;
		}
	}
}
