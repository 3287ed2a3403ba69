/*
 * Builds and runs the Swing editor for one summary alert, which groups other alerts under an
 * all-or-any operator and has a trigger mode plus separate danger and caution action lists with
 * delays. setEditorState copies a descriptor's values into the widgets, and
 * getSummaryAlertDescriptorFromState reads the widgets back into a new descriptor. The input,
 * control and output sections are added to the panel only when editInputInfo, editControlInfo or
 * editOutputInfo allows them, but their widgets are always created. Dropping a summary alert onto
 * the panel copies its settings into the editable sections. The IStateSaver methods write and read
 * every widget's state in a map under prefixed keys.
 */
package com.dorratra.introscope.console.thornhill.ui.alert;

import com.dorratra.introscope.console.thornhill.manager.IGizmoEventListener;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.alert.ThornhillAlert;
import com.dorratra.introscope.console.thornhill.manager.alert.ThornhillAlertEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.alertaction.ThornhillAlertAction;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dnd.ADomainAwareLocalityAgnosticDropTargetConspirator;
import com.dorratra.introscope.console.thornhill.ui.dnd.AStateToggleTransferablesDroppedAction;
import com.dorratra.introscope.console.thornhill.ui.util.AReversibleBundledConstructEditor;
import com.dorratra.introscope.console.thornhill.ui.util.ActionListChooser;
import com.dorratra.introscope.console.thornhill.ui.util.CompoundConstructFilter;
import com.dorratra.introscope.console.thornhill.ui.util.ConstructListChooser;
import com.dorratra.introscope.console.thornhill.ui.util.ConstructTwoTableChooser;
import com.dorratra.introscope.console.thornhill.ui.util.SimpleConstructFilter;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.ESESummaryAlertDescriptor;
import com.dorratra.introscope.spec.server.id.AESEAlertID;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;
import com.dorratra.introscope.spec.server.type.AlertItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.SummaryAlertItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyQuantizedDurationPanel;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.ExtendedJLabel;
import com.dorratra.ui.swing.ExtendedJRadioButton;
import com.dorratra.ui.swing.WilyBorderFactory;
import com.dorratra.ui.swing.WilyButtonGroup;
import com.dorratra.ui.swing.layout.SimpleVerticalLayout;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.validate.ValidationException;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * Editor for an ESESummaryAlertDescriptor. The base class supplies the shared bundled-construct
 * UI, permission checks, dirty tracking and the descriptor lifecycle that calls the protected
 * hooks below.
 */
public class SummaryAlertEditorPanel extends AReversibleBundledConstructEditor<ESESummaryAlertDescriptor>
{
	private static final long serialVersionUID = 7267434154600235358L;

	/**
	 * Chooser for the alerts this summary alert includes. Its contents become the descriptor's
	 * included alert IDs.
	 */
	private ConstructTwoTableChooser fSimpleAlertsPicker;
	/**
	 * Combo box whose selected index plus one is the alert trigger mode.
	 */
	private TriggerModePicker fTriggerModePicker;
	// Delay fields
	private WilyQuantizedDurationPanel fCautionDelayField;
	private WilyQuantizedDurationPanel fDangerDelayField;

	/**
	 * Action lists for the caution and danger severities. Each holds ThornhillAlertAction objects
	 * that are turned into ESEAlertActionID arrays.
	 */
	private ConstructListChooser fCautionActionsPicker;
	private ConstructListChooser fDangerActionsPicker;

	/**
	 * Forwards alert events to the asynchronous notice methods.
	 */
	private ThornhillAlertEventAdapter fAlertListener = new AlertListener();

	/**
	 * All (And) and Any (Or) choice for combining the included alerts. Both are in one button
	 * group.
	 */
	private JRadioButton fAndLogicalOperatorRadioButton;
	private JRadioButton fOrLogicalOperatorRadioButton;
	/**
	 * Marks the editor dirty when an operator button is clicked. It stays null unless the control
	 * section is built.
	 */
	private ActionListener fRadioButtonActionListener;


	/**
	 * Key parts for the state map. Every key is built as the caller's prefix followed by one of
	 * these strings.
	 */
	private static final String kSummaryAlertEditorPanelStatePrefix = "SummaryAlertEditorPanelStatePrefix_";
	private static final String kTriggerModeStateKey = "SummaryAlertEditorPanel_TriggerModeState";
	private static final String kLogicalOperatorStateKey = "SummaryAlertEditorPanel_LogicalOperatorState";
	/**
	 * Save and restore pair each delay field with the same prefix. A change to one method has to
	 * be matched in the other, or the caution and danger delays will be swapped or lost on
	 * restore.
	 */
	private static final String kCautionDelayStatePrefix = "kCautionDelayTextFieldStatePrefix_";
	private static final String kDangerDelayStatePrefix = "kDangerDelayTextFieldStatePrefix_";
	private static final String kCautionActionsStatePrefix = "CautionActionsStatePrefix_";
	private static final String kDangerActionsStatePrefix = "DangerActionsStatePrefix_";

	/**
	 * Builds the widgets before finishSetup registers the drop support. The value 15 handed to the
	 * base class is the same figure used for the descriptor's frequency later on.
	 */
	public SummaryAlertEditorPanel(IGenericServices genericServices, ThornhillUserInterface thornhillUI, ThornhillAlert alert, boolean showPreview)
	{
		super(genericServices, thornhillUI, alert, 15, true);

		initUI();
		finishSetup(new DropConspirator());
	}

	private void initUI()
	{
		// Stacks the section panels top to bottom in the order they are added.
		setLayout(new SimpleVerticalLayout(1));
		IStringLocalizer local = getStringLocalizer();

		//Initialize shared UI elements which are common to basic metrics editors, condition editors and summary alert editors.
		initBundledConstructEditorSharedUI();

		// initialize filters and edit components
		SimpleConstructFilter simpleFilter = new SimpleConstructFilter(getThornhillBundledConstruct());

		// Combines the simple construct filter with a filter built from this alert's own ID, and
		// the chooser uses the combination.
		CompoundConstructFilter compoundFilter = new CompoundConstructFilter();
		compoundFilter.addConstructFilter(simpleFilter);
		// The construct's gizmo ID is cast to an alert ID. This assumes the edited construct is
		// always an alert.
		compoundFilter.addConstructFilter(new AlertFilterCurrentAlert((AESEAlertID)getThornhillConstruct().getESEGizmoID()));

		// Whether the chooser shows domain information follows the nexus manager's setting.
		boolean showDomain = getThornhillUserInterface().getConsole().getAllManagersHandle().getNexusManager().shouldShowDomains();
		// Created even when the input section is hidden, because getIncludedAlertIDs and the state
		// saver always read it.
		fSimpleAlertsPicker = new ConstructTwoTableChooser(getGenericServices(), getThornhillUserInterface(), compoundFilter, AlertItemType.kAlertItemType, showDomain, getThornhillBundledConstruct());
		fSimpleAlertsPicker.setPreferredSize(new Dimension(600, 150));

		// setup our Input Info panel
		if (editInputInfo())
		{
			// Shown only when input info is editable.
			JPanel inputInfoPanel = new JPanel();
			inputInfoPanel.add(this.fSimpleAlertsPicker);
			setupPanel(inputInfoPanel);
			add(inputInfoPanel);
		}
		// Initialize our control info
		fTriggerModePicker = new TriggerModePicker();

		// The operator buttons and the trigger picker exist in every case, because
		// getLogicalOperatorType and getTriggerMode read them whenever a descriptor is built.
		fAndLogicalOperatorRadioButton = new ExtendedJRadioButton(Messages.getString("SummaryAlertEditorPanel.AllAlerts"));
		fOrLogicalOperatorRadioButton = new ExtendedJRadioButton(Messages.getString("SummaryAlertEditorPanel.AnyAlert"));
		WilyButtonGroup logicalOperatorButtonGroup = new WilyButtonGroup();		
		logicalOperatorButtonGroup.add(fAndLogicalOperatorRadioButton);
		logicalOperatorButtonGroup.add(fOrLogicalOperatorRadioButton);
		
		// setup our Control Info panel
		if (editControlInfo())
		{
			// A single GridBag row. Columns 0 to 5 hold the mode label, the mode picker, "For",
			// the Any button, "Or" and the All button.
			JPanel triggerPanel = new JPanel(new GridBagLayout());
			triggerPanel.setBorder(WilyBorderFactory.createDefaultBorder());
			String triggerModeTitle=local.IStringLocalizer_getLocalizedString("Alert_Trigger_Mode_Name");
			String separator = local.IStringLocalizer_getLocalizedString("TitleComponentPairTitleSeparatorString");
			triggerPanel.add(new JLabel(triggerModeTitle+separator), 
			new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
			triggerPanel.add(fTriggerModePicker,
			new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
			AccessibilityUtils.setFormFieldAccessibleTitle(triggerModeTitle, fTriggerModePicker);
			triggerPanel.add(new JLabel(Messages.getString("SummaryAlertEditorPanel.For")), new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
			triggerPanel.add(fOrLogicalOperatorRadioButton, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
			// Only clicks on the operator buttons mark the editor dirty. Changes to the values in
			// code do not go through this listener path.
			fRadioButtonActionListener = new RadioButtonActionListener();
			fOrLogicalOperatorRadioButton.addActionListener(fRadioButtonActionListener);
			triggerPanel.add(new JLabel(Messages.getString("SummaryAlertEditorPanel.Or")), new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
			triggerPanel.add(fAndLogicalOperatorRadioButton, new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
			fAndLogicalOperatorRadioButton.addActionListener(fRadioButtonActionListener);
			add(triggerPanel);
		}

		// initialize filters and edit components
		SummaryAlertActionsConstructFilter actionsFilter = new SummaryAlertActionsConstructFilter(getThornhillBundledConstruct());
		// Both action lists share one filter instance, and each gets the editor's edit permission.
		fDangerActionsPicker = new ActionListChooser(getGenericServices(), getThornhillUserInterface(), actionsFilter, hasEditPermission());
		fCautionActionsPicker = new ActionListChooser(getGenericServices(), getThornhillUserInterface(), actionsFilter, hasEditPermission());

		// Each delay panel uses the master clock quantum in seconds from the feature manager.
		fDangerDelayField =
			new WilyQuantizedDurationPanel(
				getGenericServices(),
				getThornhillUserInterface()
					.getAllManagersHandle()
					.getFeatureManager()
					.getMasterClockQuantumInSeconds(),
				false);
		fCautionDelayField=
				new WilyQuantizedDurationPanel(
				getGenericServices(),
				getThornhillUserInterface()
					.getAllManagersHandle()
					.getFeatureManager()
					.getMasterClockQuantumInSeconds(),
				false);
		// Setup our Output Info panel
		if (editOutputInfo())
		{
			// Danger and caution details share the same layout, built by setupDetailsPanel with
			// different titles.
			JPanel dangerAlertActionsPanel = new JPanel();
			setupDetailsPanel(
				dangerAlertActionsPanel,
				fDangerActionsPicker,
				fDangerDelayField,
				"Alert_Danger_Details_Title");

			JPanel cautionAlertActionsPanel = new JPanel();
			setupDetailsPanel(
				cautionAlertActionsPanel,
				fCautionActionsPicker,
				fCautionDelayField,
				"Alert_Caution_Details_Title");

			JPanel alertActionsPanel = new JPanel();
			alertActionsPanel.setBorder(WilyBorderFactory.createDefaultBorder());

			alertActionsPanel.setLayout(new GridBagLayout());
			// Danger goes in column 0 and caution in column 1. Both have weightx 1, so they split
			// any extra width equally.
			alertActionsPanel.add(dangerAlertActionsPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 3, 3), 0, 0));
			alertActionsPanel.add(cautionAlertActionsPanel, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 3, 3), 0, 0));
			add(alertActionsPanel);

		}
		// Delays don't apply to trigger modes 3 and 4
		fTriggerModePicker.addActionListener(new ActionListener()
					{
						// Registered only after both delay fields exist, because it uses them. For
						// example, choosing the third item gives mode 3 and disables both delays,
						// while choosing the second gives mode 2 and enables them again.
						public void actionPerformed(ActionEvent e)
						{
							if (fTriggerModePicker.getTriggerMode() == 3
							|| fTriggerModePicker.getTriggerMode() == 4)
							{
								fCautionDelayField.setEnabled(false);
								fDangerDelayField.setEnabled(false);
							}
							else 
							{
							fCautionDelayField.setEnabled(true);
							fDangerDelayField.setEnabled(true);
							}
							}
					});

	}
	/**
	 * Lays out a titled details panel. The action list spans two columns on one row, and the row
	 * below holds the delay label and the delay field. One GridBagConstraints object is changed
	 * and reused for each child.
	 */
	protected void setupDetailsPanel(JPanel detailsPanel, ConstructListChooser actionListChooser, WilyQuantizedDurationPanel delayField, String borderTitleKey)
	   {
		  GridBagLayout gbl = new GridBagLayout();  
	      GridBagConstraints gbc = new GridBagConstraints();
	      
	      gbc.insets = new Insets(1, 1, 4, 0);
	      
	      //Set Start coordinates
	      gbc.gridx = 0;
	      // gridy is bumped before the first child is placed, so row 0 is left empty.
	      // GridBagLayout gives empty rows no height.
	      gbc.gridy = 0;
	      gbc.gridwidth = 1;
	      gbc.anchor = GridBagConstraints.WEST;
	      
	      detailsPanel.setLayout(gbl);
	      detailsPanel.setBorder(new TitledBorder(getStringLocalizer().IStringLocalizer_getLocalizedString(borderTitleKey)));
	      
	      //  Put in the Action List first 
	      JPanel alertActionsPanel = new JPanel();	         
	      alertActionsPanel.setLayout(new BoxLayout(alertActionsPanel, BoxLayout.Y_AXIS));
	      alertActionsPanel.setBorder(new TitledBorder(getStringLocalizer().IStringLocalizer_getLocalizedString("Alert_Action_List_Name")));
	      alertActionsPanel.add(actionListChooser);
	      alertActionsPanel.setPreferredSize(new Dimension(250, 110));
	      gbc.gridx = 0;
	      // After this, the action list sits at row 1 and fills horizontally across columns 0 and
	      // 1.
	      gbc.gridy++;
	      gbc.gridwidth = 2;
	      gbc.fill = GridBagConstraints.HORIZONTAL;
	      gbl.setConstraints(alertActionsPanel, gbc);
	      detailsPanel.add(alertActionsPanel);
	      
	      //  Delay - label then textfield
	      gbc.gridy++;
	      gbc.gridwidth = 1;
	      gbc.fill = GridBagConstraints.NONE;	
	      String delayTitle=getStringLocalizer().IStringLocalizer_getLocalizedString("Alert_Delay_Name");
		  String  titleSepartor=getStringLocalizer().IStringLocalizer_getLocalizedString("TitleComponentPairTitleSeparatorString");
		  // If the localizer returns null, the label text stays null instead of becoming "null"
		  // plus the separator.
		  String  delayTitleWithSeparator=(delayTitle==null)?null:delayTitle+titleSepartor;
	      JLabel delayTitleLabel=new ExtendedJLabel(delayTitleWithSeparator);     	
	      AccessibilityUtils.setWilyOnFocusBorder(delayTitleLabel);
	      gbl.setConstraints(delayTitleLabel, gbc);
	      detailsPanel.add(delayTitleLabel);
	      gbc.gridx++;
	      gbl.setConstraints(delayField, gbc);	  
	      // The delay field's accessible name is taken from the label text, so screen readers
	      // announce the same caption.
	      delayField.setFieldAccessibleName(delayTitleLabel.getText());
	      detailsPanel.add(delayField);
	      

	   }

	
	/**
	 * Tears down the three choosers first, then lets the base class finish its own teardown.
	 */
	public void tearDownEditorPanelSync()
	{
		fSimpleAlertsPicker.tearDownConstructTwoTableChooser();
		fCautionActionsPicker.tearDownConstructListChooser();
		fDangerActionsPicker.tearDownConstructListChooser();
		super.tearDownEditorPanelSync();
	}

	/**
	 * Supplies the AlertListener that reacts to changes to the edited alert.
	 */
	protected IGizmoEventListener getConstructListener()
	{
		return fAlertListener;
	}

	protected void setEntireStateFromDescriptor(ESESummaryAlertDescriptor descriptor)
	{
		setEntireStateFromSummaryAlertDescriptor(descriptor);
	}

	/**
	 * The base class applies the shared bundled state first. Then every summary alert section is
	 * loaded, whatever the permissions are.
	 */
	private void setEntireStateFromSummaryAlertDescriptor(ESESummaryAlertDescriptor alertDescriptor)
	{
		super.setEntireStateFromBundledDescriptor(alertDescriptor);
		setEditorState(alertDescriptor, false);

	}

	/**
	 * Used when another summary alert is dropped on the panel. The shared state goes through the
	 * base class, and only the sections this user may edit are overwritten. The operator listener
	 * is detached while values are applied and then attached again.
	 */
	private void setEditableStateFromAlertDescriptor(ESESummaryAlertDescriptor alertDescriptor)
	{
		//Set Editable state for all Metrics, Conditions and SummaryAlerts
		super.setEditableStateFromBundledDescriptor(alertDescriptor);
		
		//Set SummaryAlert specific Editable state.
		fOrLogicalOperatorRadioButton.removeActionListener(fRadioButtonActionListener);
		fAndLogicalOperatorRadioButton.removeActionListener(fRadioButtonActionListener);
		setEditorState(alertDescriptor, true);
		fOrLogicalOperatorRadioButton.addActionListener(fRadioButtonActionListener);
		fAndLogicalOperatorRadioButton.addActionListener(fRadioButtonActionListener);
		
	}

	/**
	 * When isChange is false every section is loaded. When it is true each section is loaded only
	 * if its edit check passes. For example, a drop while only the output section is editable
	 * changes just the delays and actions. Enabled states are refreshed at the end in both cases.
	 */
	private void setEditorState(ESESummaryAlertDescriptor alertDescriptor, boolean isChange)
	{
		
		if (!isChange || editInputInfo())
		{
			setIncludedAlertIDs(alertDescriptor.getIncludedAlerts());
		}
		if (!isChange || editControlInfo())
		{
			setLogicalOperatorType(alertDescriptor.getLogicalOperatorType());
			setTriggerMode(alertDescriptor.getAlertTriggerMode());
		}
		if (!isChange || editOutputInfo())
		{
			setCautionDelay(alertDescriptor.getCautionActionDelayInSeconds());
			setDangerDelay(alertDescriptor.getDangerActionDelayInSeconds());
			setCautionActions(alertDescriptor.getCautionAlertActions());
			setDangerActions(alertDescriptor.getDangerAlertActions());
		}
		// Runs after the values are set, so the widgets that were just filled end up enabled or
		// disabled to match the permissions.
		setEnabledStateBasedOnPermissions();
	}

	/**
	 * Each button is selected only when the type matches it. A type that is neither value selects
	 * neither button.
	 */
	private void setLogicalOperatorType(ESESummaryAlertDescriptor.OperatorType operatorType)
	{
		fOrLogicalOperatorRadioButton.setSelected(ESESummaryAlertDescriptor.OperatorType.Or.equals(operatorType));		
		fAndLogicalOperatorRadioButton.setSelected(ESESummaryAlertDescriptor.OperatorType.And.equals(operatorType));		
	}
	
	/**
	 * Any state where the Or button is not selected, including no selection at all, is read as
	 * And.
	 */
	private ESESummaryAlertDescriptor.OperatorType getLogicalOperatorType()
	{
		return fOrLogicalOperatorRadioButton.isSelected() ? ESESummaryAlertDescriptor.OperatorType.Or  
			: ESESummaryAlertDescriptor.OperatorType.And;
	}
	
	protected ESESummaryAlertDescriptor getDescriptorFromState()
		throws ConstructNotFoundException, BadlyFormedNameException, ESEDescriptorException
	{
		return getSummaryAlertDescriptorFromState();		
	}

	private ESESummaryAlertDescriptor getSummaryAlertDescriptorFromState()
		throws ConstructNotFoundException, BadlyFormedNameException, ESEDescriptorException
	{
		// The frequency is fixed at 15 seconds and the boolean argument is always false. All other
		// values come from the current widget state.
		return new ESESummaryAlertDescriptor(
			getESEBootstrapDescriptor(),			
			getIncludedAlertIDs(), 
			getLogicalOperatorType().getId(),
			Frequency.getFrequencyInSeconds(15),
			false,
			getTriggerMode(),
			getCautionDelay(),
			getDangerDelay(),
			getCautionActions(),
			getDangerActions());
	}

	/**
	 * Converts the included ThornhillAlerts into alert IDs, in the chooser's order. No alerts
	 * gives an empty array.
	 */
	private AESEAlertID[] getIncludedAlertIDs() throws ConstructNotFoundException
	{
		ThornhillAlert[] thornhillAlerts = new ThornhillAlert[fSimpleAlertsPicker.getNumIncludedConstructs()];

		// The array is sized to the included count. The chooser's return value is used from here
		// on, whether or not it is the same array.
		thornhillAlerts = fSimpleAlertsPicker.getIncludedConstructs(thornhillAlerts);

		AESEAlertID[] alertIDs = new AESEAlertID[thornhillAlerts.length];
		for (int i = 0; i < thornhillAlerts.length; ++i)
		{
			alertIDs[i] = thornhillAlerts[i].getAlertID();
		}

		return alertIDs;
	}

	private int getTriggerMode()
	{
		return fTriggerModePicker.getTriggerMode();
	}

	private int getCautionDelay()
	{
		// Duration is converted from milliseconds to whole seconds, truncating any remainder. For
		// example, 90500 ms becomes 90.
		return (int) (fCautionDelayField.getDurationInMillis()/ 1000);
	}

	private int getDangerDelay()
	{
		return (int) (fDangerDelayField.getDurationInMillis()/ 1000);
	}

	private ESEAlertActionID[] getCautionActions()
	{
		// Every item in the list is cast to ThornhillAlertAction. Anything else placed in the list
		// would throw ClassCastException here.
		Object[] actionObjects = fCautionActionsPicker.getConstructs();
		ESEAlertActionID[] alertActionIDs = new ESEAlertActionID[actionObjects.length];
		for(int i = 0; i < actionObjects.length; ++i)
		{
			alertActionIDs[i] = ((ThornhillAlertAction)actionObjects[i]).getAlertActionID();
		}
		return alertActionIDs;
	}

	private ESEAlertActionID[] getDangerActions()
	{
		Object[] actionObjects = fDangerActionsPicker.getConstructs();
		ESEAlertActionID[] alertActionIDs = new ESEAlertActionID[actionObjects.length];
		for(int i = 0; i < actionObjects.length; ++i)
		{
			alertActionIDs[i] = ((ThornhillAlertAction)actionObjects[i]).getAlertActionID();
		}
		return alertActionIDs;
	}

	/**
	 * Looks up each ID with the alert manager and passes the results to the chooser in the same
	 * order.
	 */
	private void setIncludedAlertIDs(AESEAlertID[] alertIDs)
	{
		ThornhillAlert[] thornhillAlerts = new ThornhillAlert[alertIDs.length];
		for (int i = 0; i < alertIDs.length; i++)
		{
			thornhillAlerts[i] = getThornhillUserInterface().getAllManagersHandle().getAlertManager().lookupAlert(alertIDs[i]);
		}

		fSimpleAlertsPicker.setIncludedConstructs(thornhillAlerts);
	}

	private void setTriggerMode(int triggerMode)
	{
		fTriggerModePicker.setTriggerMode(triggerMode);
	}

	private void setCautionDelay(int newDelay)
	{
		fCautionDelayField.setDurationInSeconds(newDelay);
	}

	private void setDangerDelay(int newDelay)
	{
		fDangerDelayField.setDurationInSeconds(newDelay);
	}

	
	private void setCautionActions(ESEAlertActionID[] cautionAlertActions)
	{
		// Resolves the action IDs to ThornhillAlertActions through the alert action manager and
		// fills the caution list with them.
		fCautionActionsPicker.setConstructs(getThornhillUserInterface().getAllManagersHandle().getAlertActionManager().lookupAlertActions(cautionAlertActions).toArray(new ThornhillAlertAction[0]));
	}

	private void setDangerActions(ESEAlertActionID[] dangerAlertActions)
	{
		// Same as setCautionActions, but for the danger list.
		fDangerActionsPicker.setConstructs(getThornhillUserInterface().getAllManagersHandle().getAlertActionManager().lookupAlertActions(dangerAlertActions).toArray(new ThornhillAlertAction[0]));
	}
	
	
	/**
	 * The base class and the alert chooser both use the panel prefix. The action lists add their
	 * own prefixes after it, so their keys stay apart.
	 */
	public void IStateSaver_saveState(Map stateContainer, String keyPrefix)
	{
		super.IStateSaver_saveState(stateContainer, keyPrefix + kSummaryAlertEditorPanelStatePrefix);
		fSimpleAlertsPicker.IStateSaver_saveState(stateContainer, keyPrefix + kSummaryAlertEditorPanelStatePrefix);
		// The trigger mode is stored as an Integer and the operator as its id. restoreState casts
		// both back to Integer.
		stateContainer.put(keyPrefix + kTriggerModeStateKey, new Integer(getTriggerMode()));
		stateContainer.put(keyPrefix + kLogicalOperatorStateKey, getLogicalOperatorType().getId());
		fCautionDelayField.IStateSaver_saveState(stateContainer, keyPrefix + kDangerDelayStatePrefix);
		fDangerDelayField.IStateSaver_saveState(stateContainer, keyPrefix + kCautionDelayStatePrefix);
		fCautionActionsPicker.IStateSaver_saveState(stateContainer, keyPrefix + kSummaryAlertEditorPanelStatePrefix + kCautionActionsStatePrefix);
		fDangerActionsPicker.IStateSaver_saveState(stateContainer, keyPrefix + kSummaryAlertEditorPanelStatePrefix + kDangerActionsStatePrefix);
		
	}

	public void IStateSaver_restoreState(Map stateContainer, String keyPrefix)
	{
		// Restore mirrors the save order and keys. If the trigger or operator key is missing, the
		// unboxing throws NullPointerException.
		super.IStateSaver_restoreState(stateContainer, keyPrefix + kSummaryAlertEditorPanelStatePrefix);
		fSimpleAlertsPicker.IStateSaver_restoreState(stateContainer, keyPrefix + kSummaryAlertEditorPanelStatePrefix);
		setTriggerMode(((Integer)stateContainer.get(keyPrefix + kTriggerModeStateKey)).intValue());
		int operator = ((Integer)stateContainer.get(keyPrefix + kLogicalOperatorStateKey)).intValue();
		// The operator id read from the map is turned back into an OperatorType before the buttons
		// are set.
		setLogicalOperatorType(ESESummaryAlertDescriptor.OperatorType.getOperatorTypeById(operator));
		fCautionDelayField.IStateSaver_restoreState(stateContainer, keyPrefix + kDangerDelayStatePrefix);
		fDangerDelayField.IStateSaver_restoreState(stateContainer, keyPrefix + kCautionDelayStatePrefix);
		fCautionActionsPicker.IStateSaver_restoreState(stateContainer, keyPrefix + kSummaryAlertEditorPanelStatePrefix + kCautionActionsStatePrefix);
		fDangerActionsPicker.IStateSaver_restoreState(stateContainer, keyPrefix + kSummaryAlertEditorPanelStatePrefix + kDangerActionsStatePrefix);
	}

	/**
	 * The no-argument form validates with constraint value 0.
	 */
	public void IValidatable_validate() throws ValidationException
	{
		IValidatable_validate(0);
	}

	public void IValidatable_validate(int validationConstraints) throws ValidationException
	{
		super.IValidatable_validate(validationConstraints);
	}

	/**
	 * Combo box of the four trigger mode names. Modes are numbered from 1, one more than the item
	 * index.
	 */
	private class TriggerModePicker extends JComboBox
	{
		private static final long serialVersionUID = 1753023695750344141L;

		public TriggerModePicker()
		{
			addItem(getStringLocalizer().IStringLocalizer_getLocalizedString("Alert_Trigger_Each_Period_Name"));
			addItem(getStringLocalizer().IStringLocalizer_getLocalizedString("Alert_Trigger_Escalating_Edges_Name"));
			addItem(getStringLocalizer().IStringLocalizer_getLocalizedString("Alert_Trigger_Resolution_Name"));
			addItem(getStringLocalizer().IStringLocalizer_getLocalizedString("Alert_Trigger_Resolution_Final_State_Only_Name"));
		}

		/**
		 * Mode 2 selects index 1. Mode 0 gives index -1, which JComboBox treats as no selection.
		 * Values above 4 give an index past the last item, and JComboBox rejects that.
		 */
		public void setTriggerMode(int comparisonCode)
		{
			setSelectedIndex(comparisonCode - 1);
		}

		/**
		 * With the third item selected this returns 3. With no selection it returns 0.
		 */
		public int getTriggerMode()
		{
			return (getSelectedIndex() + 1);
		}
	}

	/**
	 * Drop target that accepts only summary alert items and hands back the action that runs when
	 * items are dropped.
	 */
	private class DropConspirator extends ADomainAwareLocalityAgnosticDropTargetConspirator
	{
		public DropConspirator()
		{

			super(
				SummaryAlertEditorPanel.this.getActionMonitor(),
				new ItemType[] { SummaryAlertItemType.kSummaryAlertItemType },
				false,
				SummaryAlertEditorPanel.this,
				SummaryAlertEditorPanel.this.getThornhillUserInterface());
		}
		
		public IExtendedAction IExtendedDropTargetConspirator_getItemsDroppedAction()
		{
			return new TransferablesDroppedAction();
		}
	}
	
	/**
	 * Drop action whose summaryAlertDropped copies a dropped summary alert's settings into this
	 * editor.
	 */
	protected class TransferablesDroppedAction extends AStateToggleTransferablesDroppedAction
	{
		private static final long serialVersionUID = -3698588124956150191L;

		public TransferablesDroppedAction()
		{
			super(SummaryAlertEditorPanel.this.getStringLocalizer(), Messages.getString("SummaryAlertEditorPanel.SummaryAlertName"), SummaryAlertEditorPanel.this);
		}
		
		/**
		 * The alert's current descriptor is cast to the summary type and applied to the editable
		 * sections. Then the base class's state saver step is run on this panel.
		 */
		public void summaryAlertDropped(ThornhillAlert alert, int index)
		{
			SummaryAlertEditorPanel.this.setEditableStateFromAlertDescriptor(
				(ESESummaryAlertDescriptor)alert.getCurrentESEDescriptor());
			setNewStateFromStateSaver(SummaryAlertEditorPanel.this);
		}
	}
	
	/**
	 * The overrides below only delegate to the base class.
	 */
	protected ExtendedActionMonitor getActionMonitor()
	{
		return super.getActionMonitor();
	}
	
	protected void noticeDescriptorChangedAsync()
	{
			super.noticeDescriptorChangedAsync();
	}
	
	protected void noticeRewindCompleteAsync()
	{
		super.noticeRewindCompleteAsync();
	}
	
	/**
	 * This editor always reports that it supports a historical range.
	 */
	public boolean isHistoricalRangeSupported()
	{
		return true;
	}

	protected IStringLocalizer getStringLocalizer()
	{
		return super.getStringLocalizer();
	}

	/**
	 * Any change to the edited alert's descriptor, or the end of a rewind, is passed on to the
	 * matching asynchronous notice method.
	 */
	public class AlertListener extends ThornhillAlertEventAdapter
	{
		public void IGizmoEventListener_gizmoDescriptorChanged(ThornhillGizmoEvent event)
		{
			noticeDescriptorChangedAsync();
		}

		/*
		 * @see com.dorratra.introscope.console.thornhill.manager.alert.ThornhillAlertEventAdapter#IGizmoEventListener_gizmoRewindComplete(com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent)
		 */
		public void IGizmoEventListener_gizmoRewindComplete(ThornhillGizmoEvent event)
		{
			noticeRewindCompleteAsync();
		}		
	}
	
	/**
	 * Clicking either operator button marks the editor as having unsaved changes.
	 */
	private class RadioButtonActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			forceDirty();
		}
	}

}
