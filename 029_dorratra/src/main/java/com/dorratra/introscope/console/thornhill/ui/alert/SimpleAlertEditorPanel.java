/*
 * Builds and runs a Swing editor for a simple alert. The alert has a metric grouping, a time
 * resolution, and rules for how grouped values combine and compare. It also has a trigger mode
 * and, for each of the danger and caution levels, a threshold, a sustain rule (at least X of the
 * last Y periods), an action list and a delay. The constructor builds the widgets in initUI, and
 * the inherited editor then moves data between an ESESimpleAlertDescriptor and those widgets
 * through setEntireStateFromDescriptor and getDescriptorFromState. Validation checks that the
 * danger and caution thresholds agree with the chosen comparison and that each sustain count fits
 * its window. Widget state can be saved to and restored from a map under prefixed keys, and a
 * simple alert dropped on the panel copies in its editable settings.
 */
package com.dorratra.introscope.console.thornhill.ui.alert;

import com.dorratra.introscope.appmap.common.AppMapAlertUtil;
import com.dorratra.introscope.console.thornhill.manager.IGizmoEventListener;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.alert.ThornhillAlert;
import com.dorratra.introscope.console.thornhill.manager.alert.ThornhillAlertEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.alertaction.ThornhillAlertAction;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.ThornhillMetricGrouping;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dnd.ADomainAwareLocalityAgnosticDropTargetConspirator;
import com.dorratra.introscope.console.thornhill.ui.dnd.AStateToggleTransferablesDroppedAction;
import com.dorratra.introscope.console.thornhill.ui.util.AReversibleBundledConstructEditor;
import com.dorratra.introscope.console.thornhill.ui.util.ActionListChooser;
import com.dorratra.introscope.console.thornhill.ui.util.BundledConstructEditorPanel;
import com.dorratra.introscope.console.thornhill.ui.util.ConstructChooser;
import com.dorratra.introscope.console.thornhill.ui.util.ConstructListChooser;
import com.dorratra.introscope.console.thornhill.ui.util.HistoricalRangeTimeResolutionChooser;
import com.dorratra.introscope.console.thornhill.ui.util.IConstructFilter;
import com.dorratra.introscope.console.thornhill.ui.util.SimpleConstructFilter;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.ESESimpleAlertDescriptor;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.introscope.spec.server.type.SimpleAlertItemType;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyIntegerTextField;
import com.dorratra.ui.WilyLongTextField;
import com.dorratra.ui.WilyQuantizedDurationPanel;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.ValidateAction;
import com.dorratra.ui.swing.ExtendedJLabel;
import com.dorratra.ui.swing.WilyBorderFactory;
import com.dorratra.ui.swing.layout.SimpleVerticalLayout;
import com.dorratra.ui.swing.layout.TitleComponentPair;
import com.dorratra.ui.swing.layout.TitleComponentPairsPanelFactory;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.WilyUtilities;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The generic parameter ties the reversible editor base to ESESimpleAlertDescriptor, so the
 * descriptor hooks implemented below read and write that type.
 */
public class SimpleAlertEditorPanel extends AReversibleBundledConstructEditor<ESESimpleAlertDescriptor> implements
		KCoreCommonStringsKeys

{
	private static final long serialVersionUID = -4375706106903000402L;
	/**
	 * Holds the single metric grouping the alert uses. It is filtered with a SimpleConstructFilter
	 * built from this alert's bundled construct, the same filter the two action lists use.
	 */
	private ConstructChooser fMetricGroupingPicker;
	/**
	 * Supplies the alert's evaluation frequency. Its period in seconds also scales the of-last
	 * count into the sustain summary time, and each details panel adds its own listener to it.
	 */
	private HistoricalRangeTimeResolutionChooser fHistoricalRangeTimeResolutionChooser;
	private CombinationPicker fCombinationPicker;
	private ComparisonPicker fComparisonPicker;
	private WilyLongTextField fCautionLevelPicker;
	private WilyLongTextField fDangerLevelPicker;

	/**
	 * Sustain counts for each level, limited to 1 through Integer.MAX_VALUE.
	 * validateCautionDangerValues requires each at-least value to be no greater than the matching
	 * of-last value.
	 */
	private WilyIntegerTextField fDangerSustainAtLeastPicker;
	private WilyIntegerTextField fDangerSustainOfLastPicker;
	private WilyIntegerTextField fCautionSustainAtLeastPicker;
	private WilyIntegerTextField fCautionSustainOfLastPicker;

	private JCheckBox fMetricLevelNotificationCheckBox;

	private TriggerModePicker fTriggerModePicker;

	/**
	 * Both delay fields are built on the master clock quantum. The trigger mode listener disables
	 * them for modes 3 and 4, and they are read back in whole seconds.
	 */
	private WilyQuantizedDurationPanel fCautionDelayField;
	private WilyQuantizedDurationPanel fDangerDelayField;
	private ConstructListChooser fCautionActionsPicker;
	private ConstructListChooser fDangerActionsPicker;

	/**
	 * Created in the constructor and returned by getConstructListener. It forwards alert events to
	 * the async notice hooks.
	 */
	private ThornhillAlertEventAdapter fAlertListener;
	
	/**
	 * True when the loaded descriptor names a resource alert; that disables the grouping picker,
	 * the combination picker and the base panel's resource fields. It is only recomputed when the
	 * resource alerts server property is on, so otherwise it keeps its previous value.
	 */
	private boolean fResourceAlert =false;
	
	/**
	 * Sub-component state keys are built as caller prefix, then this prefix, then a field prefix.
	 * The operator, metric-level, trigger mode and delay keys skip this prefix and are appended
	 * straight to the caller prefix.
	 */
	private static final String kSimpleAlertEditorPanelStatePrefix = "SimpleAlertEditorPanelStatePrefix_";
	private static final String kCombinationOperatorStateKey = "SimpleAlertEditorPanel_MetricGroupingCombinationOperatorState";
	private static final String kComparisonOperatorStateKey = "SimpleAlertEditorPanel_ComparisonOperationState";
	private static final String kCautionLevelStatePrefix = "CautionLevelStatePrefix_";
	private static final String kDangerLevelStatePrefix = "DangerLevelStatePrefix_";
	private static final String kCautionSustainAtLeastPrefix = "CautionSustainAtLeastStatePrefix_";
	private static final String kCautionSustainOfLastPrefix = "CautionSustainOfLastStatePrefix_";

	private static final String kDangerSustainAtLeastPrefix = "DangerSustainAtLeastStatePrefix_";
	private static final String kDangerSustainOfLastPrefix = "DangerSustainOfLastStatePrefix_";

	private static final String kMetricLevelStatePrefix = "kMetricLevelStatePrefix_";
	private static final String kTriggerModeStateKey = "AlertEditorPanel_TriggerModeState";
	/**
	 * In both save and restore, the caution delay field is stored under kDangerDelayStatePrefix
	 * and the danger delay field under kCautionDelayStatePrefix. Each field still gets its own
	 * value back, so any change must be made in both methods together.
	 */
	private static final String kCautionDelayStatePrefix = "kCautionDelayTextFieldStatePrefix_";
	private static final String kDangerDelayStatePrefix = "kDangerDelayTextFieldStatePrefix_";
	private static final String kCautionActionsStatePrefix = "CautionActionsStatePrefix_";
	private static final String kDangerActionsStatePrefix = "DangerActionsStatePrefix_";

	public SimpleAlertEditorPanel(IGenericServices genericServices, ThornhillUserInterface thornhillUI,
			ThornhillAlert alert)

	{
		super(genericServices, thornhillUI, alert, 15, true);
		// The listener field is set before the UI is built. finishSetup runs only after initUI, so
		// every picker exists by the time the drop conspirator is handed over.
		fAlertListener = new AlertListener();
		initUI();
		finishSetup(new DropConspirator());
	}

	/**
	 * Builds three optional sections, each gated by a permission check: input (metric grouping),
	 * control (resolution, combination, comparison, metric-level notification, trigger mode) and
	 * output (danger and caution details). Every widget is created whether or not its section is
	 * shown, because the descriptor getters and setters, validation and state saving all read
	 * every field.
	 */
	private void initUI() {
		setLayout(new SimpleVerticalLayout(1));
		IStringLocalizer local = getStringLocalizer();
		initBundledConstructEditorSharedUI();
		IConstructFilter simpleFilter = new SimpleConstructFilter(getThornhillBundledConstruct());
		fMetricGroupingPicker = new ConstructChooser(getGenericServices(), getThornhillUserInterface(), simpleFilter,
				MetricGroupingItemType.kMetricGroupingItemType, false, hasEditPermission());
		if (editInputInfo()) {
			String metricGroupingPickerTitle = local.IStringLocalizer_getLocalizedString("MetricGrouping_Noun");
			JPanel metricGroupingPickerPanel = TitleComponentPairsPanelFactory
					.getDefaultTitleComponentPairsPanel(new TitleComponentPair[] { new TitleComponentPair(
							metricGroupingPickerTitle, fMetricGroupingPicker) }, getStringLocalizer());
			setupPanel(metricGroupingPickerPanel);
			add(metricGroupingPickerPanel);
		}
		// The chooser is built from the master clock quantum converted to a Frequency. It must
		// exist before setupDetailsPanel runs, since that method attaches listeners to it.
		fHistoricalRangeTimeResolutionChooser = new HistoricalRangeTimeResolutionChooser(getGenericServices(), Frequency
				.getFrequencyInSeconds(getThornhillUserInterface().getAllManagersHandle().getFeatureManager()
						.getMasterClockQuantumInSeconds()));

		fCombinationPicker = new CombinationPicker();
		fComparisonPicker = new ComparisonPicker();
		fMetricLevelNotificationCheckBox = new JCheckBox();
		fTriggerModePicker = new TriggerModePicker();
		// Control grid layout: row 0 holds time resolution and combination, row 1 holds comparison
		// and the metric-level check box, and row 2 holds the trigger mode picker spanning three
		// columns. Labels anchor east and fields anchor west.
		if (editControlInfo()) {
			JPanel panel = new JPanel();
			panel.setBorder(WilyBorderFactory.createDefaultBorder());

			panel.setLayout(new GridBagLayout());
			String separator = local.IStringLocalizer_getLocalizedString("TitleComponentPairTitleSeparatorString");
			String frequencyPickerTitle = local.IStringLocalizer_getLocalizedString("HistoricalMetricControllerTimeResolutionLabel");
			panel.add(new JLabel(frequencyPickerTitle + separator), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
			panel.add(fHistoricalRangeTimeResolutionChooser, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
			AccessibilityUtils.setFormFieldAccessibleTitle(frequencyPickerTitle, fHistoricalRangeTimeResolutionChooser);
			String combinationTitle = local.IStringLocalizer_getLocalizedString("Alert_MetricGrouping_Combination_Name");
			panel.add(new JLabel(combinationTitle + separator), new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
			panel.add(fCombinationPicker, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
			AccessibilityUtils.setFormFieldAccessibleTitle(combinationTitle, fCombinationPicker);
			String comparisonTitle = local.IStringLocalizer_getLocalizedString("Alert_Comparison_Operation_Name");
			panel.add(new JLabel(comparisonTitle + separator), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
			panel.add(fComparisonPicker, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
			AccessibilityUtils.setFormFieldAccessibleTitle(comparisonTitle, fComparisonPicker);
			String metricLevelTitle = local.IStringLocalizer_getLocalizedString("Alert_Metric_Level_Notification_Name");
			panel.add(new JLabel(metricLevelTitle + separator), new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
			panel.add(fMetricLevelNotificationCheckBox, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
			String triggerModeTitle = local.IStringLocalizer_getLocalizedString("Alert_Trigger_Mode_Name");
			panel.add(new JLabel(triggerModeTitle + separator), new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
			panel.add(fTriggerModePicker, new GridBagConstraints(1, 2, 3, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
			AccessibilityUtils.setFormFieldAccessibleTitle(triggerModeTitle, fTriggerModePicker);
			add(panel);

		}
		fDangerLevelPicker = new WilyLongTextField(getGenericServices(), 15);
		fCautionLevelPicker = new WilyLongTextField(getGenericServices(), 15);
		fDangerDelayField = new WilyQuantizedDurationPanel(getGenericServices(), getThornhillUserInterface()
				.getAllManagersHandle().getFeatureManager().getMasterClockQuantumInSeconds(), false);
		fCautionDelayField = new WilyQuantizedDurationPanel(getGenericServices(), getThornhillUserInterface()
				.getAllManagersHandle().getFeatureManager().getMasterClockQuantumInSeconds(), false);
		// Sustain fields reject values below 1. That same value is the fallback the sustain
		// getters return when the text cannot be parsed.
		fDangerSustainAtLeastPicker  	= new WilyIntegerTextField(getGenericServices(), 4, 1, Integer.MAX_VALUE);
		fDangerSustainOfLastPicker 		= new WilyIntegerTextField(getGenericServices(), 4, 1, Integer.MAX_VALUE);
		fCautionSustainAtLeastPicker   	= new WilyIntegerTextField(getGenericServices(), 4, 1, Integer.MAX_VALUE);
		fCautionSustainOfLastPicker 	= new WilyIntegerTextField(getGenericServices(), 4, 1, Integer.MAX_VALUE);
		
		fDangerActionsPicker = new ActionListChooser(getGenericServices(), getThornhillUserInterface(), simpleFilter,
				hasEditPermission());
		fCautionActionsPicker = new ActionListChooser(getGenericServices(), getThornhillUserInterface(), simpleFilter,
				hasEditPermission());
		// Danger details are added before caution details, so the danger panel comes first in the
		// default flow layout of alertActionsPanel.
		if (editOutputInfo()) {
			JPanel dangerDetailsPanel = new JPanel();
			setupDetailsPanel(dangerDetailsPanel, fDangerLevelPicker, fDangerActionsPicker,
					fDangerDelayField, fDangerSustainAtLeastPicker,fDangerSustainOfLastPicker,
					"Alert_Danger_Details_Title");
			JPanel cautionDetailsPanel = new JPanel();
			setupDetailsPanel(cautionDetailsPanel, fCautionLevelPicker, fCautionActionsPicker, fCautionDelayField,
					fCautionSustainAtLeastPicker,fCautionSustainOfLastPicker,"Alert_Caution_Details_Title");
			JPanel alertActionsPanel = new JPanel();
			alertActionsPanel.add(dangerDetailsPanel);
			alertActionsPanel.add(cautionDetailsPanel);
			setupPanel(alertActionsPanel);
			add(alertActionsPanel);
		}
		// JComboBox also fires action events on programmatic selection, so setTriggerMode, called
		// while a descriptor is loaded or state is restored, updates the delay fields' enabled
		// state too.
		fTriggerModePicker.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// delays are disabled for the two resolution trigger modes (3 and 4)
				if (fTriggerModePicker.getTriggerMode() != 3
						&& fTriggerModePicker.getTriggerMode() != 4) {
					fCautionDelayField.setEnabled(true);
					fDangerDelayField.setEnabled(true);
				} else {
					fCautionDelayField.setEnabled(false);
					fDangerDelayField.setEnabled(false);
				}
			}
		});
	}
	
	/**
	 * Lays out one level's details in a GridBag. Row 0 holds the level label and field, row 1 the
	 * sustain line with its computed summary across two columns, row 2 the action list stretched
	 * horizontally, and row 3 the delay label and field. It is called once for danger and once for
	 * caution, and each call adds its own listeners, so one frequency change refreshes both
	 * summaries.
	 */
	protected void setupDetailsPanel(JPanel detailsPanel,  WilyLongTextField levelPicker,
			ConstructListChooser actionsPicker, WilyQuantizedDurationPanel delayField,
			WilyIntegerTextField atLeastXPicker, WilyIntegerTextField ofLastYPicker, String borderTitleKey) {
		
		final GridBagLayout gbl = new GridBagLayout();
		final GridBagConstraints gbc = new GridBagConstraints();

		// One constraints object is reused throughout. setConstraints copies it for each
		// component, so each later row only changes the fields it needs.
		gbc.insets = new Insets(1, 1, 4, 0);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.WEST;

		detailsPanel.setLayout(gbl);
		detailsPanel.setBorder(new TitledBorder(getStringLocalizer().IStringLocalizer_getLocalizedString(borderTitleKey)));

		String levelTitle = getStringLocalizer().IStringLocalizer_getLocalizedString("Alert_Level_Name");
		String titleSepartor = getStringLocalizer().IStringLocalizer_getLocalizedString("TitleComponentPairTitleSeparatorString");
		// A null localized title stays null instead of turning into the text "null" followed by
		// the separator.
		String titleWithSeparator = (levelTitle == null) ? null : levelTitle + titleSepartor;

		JLabel titleLabel = new ExtendedJLabel(titleWithSeparator);
	    gbl.setConstraints(titleLabel, gbc);
	    detailsPanel.add(titleLabel);
	    
	    gbc.gridx++;
		gbl.setConstraints(levelPicker, gbc);
		detailsPanel.add(levelPicker);
		// The label's text, separator included, becomes the level field's accessible title.
		AccessibilityUtils.setFormFieldAccessibleTitle(titleLabel.getText(), levelPicker);

		
		JPanel sustainPanel = new JPanel();
		sustainPanel.setLayout(new BoxLayout(sustainPanel,  BoxLayout.X_AXIS));
		String nextTitle = getStringLocalizer().IStringLocalizer_getLocalizedString("Alert_Sustained_Title_Part1");
		sustainPanel.add(new ExtendedJLabel(nextTitle));
		sustainPanel.add(Box.createHorizontalStrut(2));
		sustainPanel.add(atLeastXPicker);
		sustainPanel.add(Box.createHorizontalStrut(8));
		AccessibilityUtils.setFormFieldAccessibleTitle(nextTitle, atLeastXPicker);
		// totalTitle collects the of-last label and the summary texts. updateSummaryLabel uses it
		// as the accessible title of the of-last field.
		final StringBuilder totalTitle = new StringBuilder();
		
		nextTitle = getStringLocalizer().IStringLocalizer_getLocalizedString("Alert_Sustained_Title_Part2");
	
		sustainPanel.add(new ExtendedJLabel(nextTitle));
		sustainPanel.add(Box.createHorizontalStrut(2));
		sustainPanel.add(ofLastYPicker);
		sustainPanel.add(Box.createHorizontalStrut(2));
		totalTitle.append(nextTitle);
		
		// The summary starts as a single space and gets real text on the first of-last edit or
		// frequency change.
		final ExtendedJLabel summaryLabel  = new ExtendedJLabel(" ");
		summaryLabel.setHorizontalAlignment(SwingConstants.RIGHT);

		// All three document callbacks recompute the summary, so typing, deleting or replacing the
		// of-last value updates the displayed duration.
		ofLastYPicker.getDocument().addDocumentListener(new DocumentListener () {

			public void insertUpdate(DocumentEvent e) {
				updateSummaryLabel(ofLastYPicker, summaryLabel, totalTitle);
			}

			public void removeUpdate(DocumentEvent e) {
				updateSummaryLabel(ofLastYPicker, summaryLabel, totalTitle);
			}

			public void changedUpdate(DocumentEvent e) {
				updateSummaryLabel(ofLastYPicker, summaryLabel, totalTitle);
			}
			
		});

		// Each frequency change recomputes this panel's summary and then appends that summary
		// again to the running title.
		fHistoricalRangeTimeResolutionChooser.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				updateSummaryLabel(ofLastYPicker, summaryLabel, totalTitle);
				totalTitle.append(" " + summaryLabel.getText());
			}
			
		});
		
		// The sustain line and its summary stack vertically in one cell spanning both grid
		// columns.
		final JPanel totalSustainedPanel = new JPanel();
		totalSustainedPanel.setLayout(new SimpleVerticalLayout(1));
		totalSustainedPanel.add(sustainPanel);
		totalSustainedPanel.add(summaryLabel);
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.NONE;
		gbl.setConstraints(totalSustainedPanel, gbc);
		detailsPanel.add(totalSustainedPanel);
		
		JPanel alertActionsPanel = new JPanel();
		alertActionsPanel.setLayout(new BoxLayout(alertActionsPanel, BoxLayout.Y_AXIS));
		alertActionsPanel.setBorder(new TitledBorder(getStringLocalizer().IStringLocalizer_getLocalizedString("Alert_Action_List_Name")));
		alertActionsPanel.add(actionsPicker);
		// A fixed preferred size gives the action list a 250 by 110 pixel area however many
		// actions it holds.
		alertActionsPanel.setPreferredSize(new Dimension(250, 110));
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(alertActionsPanel, gbc);
		detailsPanel.add(alertActionsPanel);

		// The delay row keeps gridx 0 from the previous row, then moves to column 1 for the
		// duration field.
		gbc.gridy++;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		String delayTitle = getStringLocalizer().IStringLocalizer_getLocalizedString("Alert_Delay_Name");
		String delayTitleWithSeparator = (delayTitle == null) ? null : delayTitle + titleSepartor;

		JLabel delayTitleLabel = new ExtendedJLabel(delayTitleWithSeparator);
		AccessibilityUtils.setWilyOnFocusBorder(delayTitleLabel);
	    gbl.setConstraints(delayTitleLabel, gbc);
	    detailsPanel.add(delayTitleLabel);
	    gbc.gridx++;
		gbl.setConstraints(delayField, gbc);
		// The delay label's text, separator included, names the duration panel's field for
		// accessibility.
		delayField.setFieldAccessibleName(delayTitleLabel.getText());
		detailsPanel.add(delayField);
	}
	
	
    /**
     * Multiplies the of-last count by the selected frequency period in seconds and shows the
     * result through the Alert_Sustained_Summary_Title pattern. For example, 300 periods at 15
     * seconds is 4500 seconds: 1 hour, 900 seconds left, 15 minutes, 0 seconds, shown as 1,
     * separator, 15, separator, 00. Under an hour the hour part is dropped, so 5 periods at 15
     * seconds (75 seconds) shows as 1, separator, 15.
     */
    private void updateSummaryLabel(WilyIntegerTextField ofLastYPicker, ExtendedJLabel summaryLabel, StringBuilder theBuilder) {

		int ofLastYValue;
		String timeStr;
		int minutesValue;
		int hourValue;
		int secondsValue;
		try {
			ofLastYValue = ofLastYPicker.getIntValue();
			int frequencySeconds = fHistoricalRangeTimeResolutionChooser.getSelectedFrequency().getPeriodInSeconds();
			int totalTimeInSeconds = ofLastYValue * frequencySeconds;
			// For these non-negative values the floor of the quotient equals integer division.
			// Hours are removed before minutes are computed, so minutes stay below 60 whenever
			// hours are shown.
			hourValue = (int)(Math.floor((double)totalTimeInSeconds/((double)(60*60))));
			totalTimeInSeconds -= hourValue*60*60;
			minutesValue = (int)(Math.floor((double)totalTimeInSeconds/(double)60));
			secondsValue = totalTimeInSeconds - (minutesValue*60);
			String separatorString = getStringLocalizer().IStringLocalizer_getLocalizedString("Alert_Sustained_Summary_Time_Separator");
			// Minutes after an hour part, and all seconds, are padded to two digits. The leading
			// part uses at least one digit, so 5 seconds shows as 0, separator, 05.
			NumberFormat format2Digits = NumberFormat.getNumberInstance();
			format2Digits.setMaximumIntegerDigits(2);
			format2Digits.setMinimumIntegerDigits(2);
			format2Digits.setGroupingUsed(false);
			NumberFormat format1Digits = NumberFormat.getNumberInstance();
			format1Digits.setMinimumIntegerDigits(1);
			format1Digits.setGroupingUsed(false);
			if(hourValue > 0)
				timeStr = format1Digits.format(hourValue) + separatorString + format2Digits.format(minutesValue);
			else
				timeStr = format1Digits.format(minutesValue);
			
			timeStr = timeStr + separatorString + format2Digits.format(secondsValue);
		}
		catch (NumberFormatException e) {
			// When reading the of-last value throws NumberFormatException, for example on empty
			// text, the summary shows --- instead of a time.
			timeStr = "---";
		}
 		summaryLabel.setText(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Alert_Sustained_Summary_Title", timeStr));
 		// A null builder skips the accessible title update; the listeners in setupDetailsPanel
 		// always pass one.
 		if (theBuilder != null) {
 			theBuilder.append(summaryLabel.getText());
 			AccessibilityUtils.setFormFieldAccessibleTitle(theBuilder.toString(), ofLastYPicker);
 		}
	}

 	/**
 	 * The grouping chooser and both action list choosers are torn down before the base editor.
 	 */
 	public void tearDownEditorPanelSync() {
		// relying on super to tear itself down
		fMetricGroupingPicker.tearDownConstructChooser();
		fCautionActionsPicker.tearDownConstructListChooser();
		fDangerActionsPicker.tearDownConstructListChooser();
		super.tearDownEditorPanelSync();
	}

	protected IGizmoEventListener getConstructListener() {
		return fAlertListener;
	}

	/**
	 * Loads every field from the descriptor first. Then, if the server property
	 * introscope.enterprisemanager.resourcealerts.enabled reads true (its default is true), it
	 * classifies the alert and enables or disables the resource-locked fields.
	 */
	protected void setEntireStateFromDescriptor(ESESimpleAlertDescriptor descriptor) {
		setEntireStateFromAlertDescriptor(descriptor);
		
		boolean isResourceAlertsEnabled = getThornhillUserInterface().getAllManagersHandle().getPreferencesManager().getServerPropertyAsSafeBoolean("introscope.enterprisemanager.resourcealerts.enabled", true);
		if(isResourceAlertsEnabled) {
			setResourceAlertFlag(descriptor);
			setResourceFieldsStatus();
		}
	}
	
	/**
	 * A resource alert gives status false and disables the base panel's resource fields, the
	 * grouping picker and the combination picker. Otherwise all three are enabled.
	 */
	private void setResourceFieldsStatus() {
		boolean status = !(fResourceAlert);
		((BundledConstructEditorPanel)getConstructEditorPanel()).setResourceFieldsStatus(status);
		fMetricGroupingPicker.setEnabled(status);
		fCombinationPicker.setEnabled(status);
	}

	/**
	 * Full load path: the base copies its bundled part of the descriptor, then every section of
	 * this panel is filled regardless of permissions.
	 */
	private void setEntireStateFromAlertDescriptor(ESESimpleAlertDescriptor alertDescriptor) {
		super.setEntireStateFromBundledDescriptor(alertDescriptor);
		setEditorState(alertDescriptor, false);
	}

	/**
	 * Drop path: the base copies the editable bundled part, then only the sections the user may
	 * edit are taken from the dropped descriptor.
	 */
	private void setEditableStateFromAlertDescriptor(ESESimpleAlertDescriptor alertDescriptor) {
		super.setEditableStateFromBundledDescriptor(alertDescriptor);
		setEditorState(alertDescriptor, true);
	}

	/**
	 * With isChange false every section is filled. With isChange true only the sections whose
	 * edit*Info check passes are filled, and the other fields keep their current values. Both
	 * paths reapply permission-based enabling at the end.
	 */
	private void setEditorState(ESESimpleAlertDescriptor alertDescriptor, boolean isChange) {
		if (!isChange || editInputInfo()) {
			setMetricGroupingID(alertDescriptor.getMetricGroupingID());
		}
		if (!isChange || editControlInfo()) {
			setESEFrequency(alertDescriptor.getFrequency());
			setCombinationOperatorCookie(alertDescriptor.getCombinationOperatorCookie());
			setComparisonOperatorCookie(alertDescriptor.getComparisonOperatorCookie());
			setMetricLevelNotification(alertDescriptor.getMetricLevelNotification());
			setTriggerMode(alertDescriptor.getAlertTriggerMode());
		}
		if (!isChange || editOutputInfo()) {
			setCautionTargetValue(alertDescriptor.getCautionTargetValue());
			setDangerTargetValue(alertDescriptor.getDangerTargetValue());
			// Delays arrive from the descriptor in seconds and go back out in seconds through
			// getCautionDelay and getDangerDelay.
			setCautionDelay(alertDescriptor.getCautionActionDelayInSeconds());
			setDangerDelay(alertDescriptor.getDangerActionDelayInSeconds());
			setCautionActions(alertDescriptor.getCautionAlertActions());
			setDangerActions(alertDescriptor.getDangerAlertActions());
			setDangerSustainAtLeast(alertDescriptor.getDangerMinNumPerPeriod());
			setDangerSustainOfLast(alertDescriptor.getDangerAlertPeriod());
			setCautionSustainAtLeast(alertDescriptor.getCautionMinNumPerPeriod());
			setCautionSustainOfLast(alertDescriptor.getCautionAlertPeriod());
		}
		setEnabledStateBasedOnPermissions();
	}

	protected ESESimpleAlertDescriptor getDescriptorFromState() throws ConstructNotFoundException, BadlyFormedNameException,
			ESEDescriptorException

	{
		return getAlertDescriptorFromState();
	}

	private ESESimpleAlertDescriptor getAlertDescriptorFromState() throws ConstructNotFoundException, BadlyFormedNameException,
			ESEDescriptorException {

		// Argument order matters. The caution threshold and delay come before the danger ones, and
		// then, for caution first and danger second, the of-last count precedes the at-least
		// count.
		return new ESESimpleAlertDescriptor(getESEBootstrapDescriptor(), getMetricGroupingID(), getESEFrequency(),
				getCombinationOperatorCookie(), getComparisonOperatorCookie(), getWarningTargetValue(), getDangerTargetValue(),
				getCautionDelay(), getDangerDelay(), getCautionSustainOfLast(), getCautionSustainAtLeast(), getDangerSustainOfLast(),
				getDangerSustainAtLeast(), getMetricLevelNotification(), getTriggerMode(), getCautionActions(), getDangerActions());
	}

	/**
	 * Returns null when no grouping is chosen. The cast expects the chooser, built for the metric
	 * grouping item type, to hold a ThornhillMetricGrouping.
	 */
	private ESEMetricGroupingID getMetricGroupingID() {
		ThornhillMetricGrouping thornhillMetricGrouping = (ThornhillMetricGrouping)fMetricGroupingPicker.getConstruct();
		if (thornhillMetricGrouping != null) {
			return thornhillMetricGrouping.getMetricGroupingID();
		} else {
			return null;
		}
	}

	private Frequency getESEFrequency() {
		return fHistoricalRangeTimeResolutionChooser.getSelectedFrequency();
	}

	/**
	 * Empty or unparsable text counts as 1, the field's minimum, so descriptor building and
	 * validation always get a number. The other three sustain getters follow the same rule.
	 */
	private int getCautionSustainAtLeast() {
		try {
			return fCautionSustainAtLeastPicker.getIntValue();
		} catch (NumberFormatException e) {
			return 1;
		}
	}
	private int getCautionSustainOfLast() {
		try {
			return fCautionSustainOfLastPicker.getIntValue();
		} catch (NumberFormatException e) {
			return 1;
		}
	}
	
	private int getDangerSustainAtLeast() {
		try {
			return fDangerSustainAtLeastPicker.getIntValue();
		} catch (NumberFormatException e) {
			return 1;
		}
	}
	private int getDangerSustainOfLast() {
		try {
			return fDangerSustainOfLastPicker.getIntValue();
		} catch (NumberFormatException e) {
			return 1;
		}
	}
	/**
	 * The combination code is the combo index plus 1: 1 is the first item (the Any key) and 2 the
	 * second (the All key).
	 */
	private int getCombinationOperatorCookie() {
		return fCombinationPicker.getCombination();
	}

	private int getComparisonOperatorCookie() {
		return fComparisonPicker.getComparison();
	}

	/**
	 * Reads the caution threshold as a Long object. It fills the caution value slot of the
	 * descriptor and is compared against danger in validation.
	 */
	private Long getWarningTargetValue() {
		return fCautionLevelPicker.getLongObjectValue();
	}

	private Long getDangerTargetValue() {
		return fDangerLevelPicker.getLongObjectValue();
	}

	private boolean getMetricLevelNotification() {
		return fMetricLevelNotificationCheckBox.isSelected();
	}

	private int getTriggerMode() {
		return fTriggerModePicker.getTriggerMode();
	}

	/**
	 * The duration in milliseconds is truncated to whole seconds, so 90500 ms gives 90.
	 */
	private int getCautionDelay() {
		return (int) (fCautionDelayField.getDurationInMillis() / 1000);
	}

	private int getDangerDelay() {
		return (int) (fDangerDelayField.getDurationInMillis() / 1000);
	}

	/**
	 * Maps each chosen construct to its action ID, keeping list order, and an empty list yields an
	 * empty array. Every entry must be a ThornhillAlertAction, or the cast throws
	 * ClassCastException.
	 */
	private ESEAlertActionID[] getCautionActions() {
		Object actionObjects[] = fCautionActionsPicker.getConstructs();
		ESEAlertActionID alertActionIDs[] = new ESEAlertActionID[actionObjects.length];
		for (int i = 0; i < actionObjects.length; i++) {
			alertActionIDs[i] = ((ThornhillAlertAction)actionObjects[i]).getAlertActionID();
		}
		return alertActionIDs;
	}

	private ESEAlertActionID[] getDangerActions() {
		Object actionObjects[] = fDangerActionsPicker.getConstructs();
		ESEAlertActionID alertActionIDs[] = new ESEAlertActionID[actionObjects.length];
		for (int i = 0; i < actionObjects.length; i++) {
			alertActionIDs[i] = ((ThornhillAlertAction)actionObjects[i]).getAlertActionID();
		}
		return alertActionIDs;
	}

	/**
	 * A non-null ID is resolved through the metric grouping manager; a null ID clears the chooser.
	 */
	private void setMetricGroupingID(ESEMetricGroupingID metricGroupingID) {
		if (metricGroupingID != null) {
			fMetricGroupingPicker.setConstruct(getThornhillUserInterface().getAllManagersHandle().getMetricGroupingManager()
					.lookupMetricGrouping(metricGroupingID));
		} else {
			fMetricGroupingPicker.setConstruct(null);
		}
	}
	
	private void setESEFrequency(Frequency frequency) {
		fHistoricalRangeTimeResolutionChooser.setFrequency(frequency);
	}

	private void setCombinationOperatorCookie(int combinationOperatorCookie) {
		fCombinationPicker.setCombination(combinationOperatorCookie);
	}

	private void setCautionSustainAtLeast(int atLeastValue) {
		fCautionSustainAtLeastPicker.setIntValue(atLeastValue);
	}

	private void setCautionSustainOfLast(int ofLastValue) {
		fCautionSustainOfLastPicker.setIntValue(ofLastValue);
	}

	private void setDangerSustainAtLeast(int atLeastValue) {
		fDangerSustainAtLeastPicker.setIntValue(atLeastValue);
	}

	private void setDangerSustainOfLast(int ofLastValue) {
		fDangerSustainOfLastPicker.setIntValue(ofLastValue);
	}

	private void setComparisonOperatorCookie(int comparisonOperatorCookie) {
		fComparisonPicker.setComparison(comparisonOperatorCookie);
	}

	/**
	 * The descriptor must supply a non-null Number, because longValue is called on it directly;
	 * the danger setter follows the same rule.
	 */
	private void setCautionTargetValue(Number cautionTargetValue) {
		fCautionLevelPicker.setLongValue(cautionTargetValue.longValue());
	}

	private void setDangerTargetValue(Number dangerTargetValue) {
		fDangerLevelPicker.setLongValue(dangerTargetValue.longValue());
	}

	private void setMetricLevelNotification(boolean newValue) {
		fMetricLevelNotificationCheckBox.setSelected(newValue);
	}

	private void setTriggerMode(int triggerMode) {
		fTriggerModePicker.setTriggerMode(triggerMode);
	}

	private void setCautionDelay(int newDelay) {
		fCautionDelayField.setDurationInSeconds(newDelay);
	}

	private void setDangerDelay(int newDelay) {
		fDangerDelayField.setDurationInSeconds(newDelay);
	}

	/**
	 * IDs are resolved through the alert action manager, and the returned collection is converted
	 * to an array for the chooser.
	 */
	private void setCautionActions(ESEAlertActionID cautionAlertActions[]) {
		fCautionActionsPicker.setConstructs(getThornhillUserInterface().getAllManagersHandle().getAlertActionManager()
				.lookupAlertActions(cautionAlertActions).toArray(new ThornhillAlertAction[0]));
	}

	private void setDangerActions(ESEAlertActionID dangerAlertActions[]) {
		fDangerActionsPicker.setConstructs(getThornhillUserInterface().getAllManagersHandle().getAlertActionManager().lookupAlertActions(
				dangerAlertActions).toArray(new ThornhillAlertAction[0]));
	}

	/**
	 * Runs only when isActive() is true. For less-than, danger must not exceed caution: with
	 * caution 80, danger 50 passes and danger 90 throws. Greater-than is the mirror case,
	 * not-equal rejects equal values, and equal-to (code 3) gets no threshold check. Next, each
	 * level's at-least count must not exceed its of-last count: 3 of the last 2 throws, 2 of the
	 * last 3 passes, and blank counts read as 1 and pass.
	 */
	private void validateCautionDangerValues() throws ValidationException {
		if (isActive()) {
			// comparison cookies: 1 = less than, 2 = greater than, 4 = not equal to
			if (getComparisonOperatorCookie() == 1
					&& WilyUtilities.compare(getDangerTargetValue(), getWarningTargetValue()) > 0) {
				throw new ValidationException(new SimpleLocalizableMessage("Danger_Value_Must_Be_Less_Than_Caution_Value"));

			} else if (getComparisonOperatorCookie() == 2
					&& WilyUtilities.compare(getDangerTargetValue(), getWarningTargetValue()) < 0) {
				throw new ValidationException(new SimpleLocalizableMessage("Danger_Value_Must_Be_Greater_Than_Caution_Value"));
			}
			// validate not equal to criteria
			else if (getComparisonOperatorCookie() == 4
					&& WilyUtilities.compare(getDangerTargetValue(), getWarningTargetValue()) == 0) {
				throw new ValidationException(new SimpleLocalizableMessage("Danger_Value_Must_Be_Not_Equal_To_Caution_Value"));
			}
			int dangerSustainAtLeast = getDangerSustainAtLeast();
			int dangerSustainOfLast   = getDangerSustainOfLast(); 
			if(dangerSustainAtLeast > dangerSustainOfLast) {
				throw new ValidationException(new SimpleLocalizableMessage("Sustain_At_Least_Must_Be_Greater_Than_Of_Last_Value"));
			}
			
			int cautionSustainOfLast   = getCautionSustainOfLast(); 
			int cautionSustainAtLeast = getCautionSustainAtLeast();
			if(cautionSustainAtLeast > cautionSustainOfLast ) {
				throw new ValidationException(new SimpleLocalizableMessage("Sustain_At_Least_Must_Be_Greater_Than_Of_Last_Value"));
			}
		}
	}

	/**
	 * Writes every field under keys derived from keyPrefix, and restore reads back the same keys,
	 * so the two methods must change together. The base editor, the grouping chooser and the
	 * frequency chooser all receive the same keyPrefix plus the panel prefix. The operator,
	 * metric-level and trigger mode values are stored as boxed Integer or Boolean objects directly
	 * under keyPrefix plus their own key.
	 */
	public void IStateSaver_saveState(Map stateContainer, String keyPrefix) {
		super.IStateSaver_saveState(stateContainer, keyPrefix + SimpleAlertEditorPanel.kSimpleAlertEditorPanelStatePrefix);
		fMetricGroupingPicker.IStateSaver_saveState(stateContainer, keyPrefix + SimpleAlertEditorPanel.kSimpleAlertEditorPanelStatePrefix);
		fHistoricalRangeTimeResolutionChooser.IStateSaver_saveState(stateContainer, keyPrefix + SimpleAlertEditorPanel.kSimpleAlertEditorPanelStatePrefix);
		stateContainer.put(keyPrefix + kCombinationOperatorStateKey, new Integer(getCombinationOperatorCookie()));
		stateContainer.put(keyPrefix + kComparisonOperatorStateKey, new Integer(getComparisonOperatorCookie()));
		fCautionLevelPicker.IStateSaver_saveState(stateContainer, keyPrefix + SimpleAlertEditorPanel.kSimpleAlertEditorPanelStatePrefix + kCautionLevelStatePrefix);
		fDangerLevelPicker.IStateSaver_saveState(stateContainer, keyPrefix + SimpleAlertEditorPanel.kSimpleAlertEditorPanelStatePrefix + kDangerLevelStatePrefix);
		fCautionSustainAtLeastPicker.IStateSaver_saveState(stateContainer, keyPrefix + SimpleAlertEditorPanel.kSimpleAlertEditorPanelStatePrefix + kCautionSustainAtLeastPrefix);
		fCautionSustainOfLastPicker.IStateSaver_saveState(stateContainer, keyPrefix + SimpleAlertEditorPanel.kSimpleAlertEditorPanelStatePrefix + kCautionSustainOfLastPrefix);
		fDangerSustainAtLeastPicker.IStateSaver_saveState(stateContainer, keyPrefix + SimpleAlertEditorPanel.kSimpleAlertEditorPanelStatePrefix + kDangerSustainAtLeastPrefix);
		fDangerSustainOfLastPicker.IStateSaver_saveState(stateContainer, keyPrefix + SimpleAlertEditorPanel.kSimpleAlertEditorPanelStatePrefix + kDangerSustainOfLastPrefix);
		stateContainer.put(keyPrefix + kMetricLevelStatePrefix, new Boolean(
				getMetricLevelNotification()));
		stateContainer.put(keyPrefix + kTriggerModeStateKey, new Integer(
				getTriggerMode()));
		fCautionDelayField.IStateSaver_saveState(stateContainer, keyPrefix
				+ kDangerDelayStatePrefix);
		fDangerDelayField.IStateSaver_saveState(stateContainer, keyPrefix
				+ kCautionDelayStatePrefix);
		fCautionActionsPicker.IStateSaver_saveState(stateContainer, keyPrefix + SimpleAlertEditorPanel.kSimpleAlertEditorPanelStatePrefix
				+ kCautionActionsStatePrefix);
		fDangerActionsPicker.IStateSaver_saveState(stateContainer, keyPrefix + SimpleAlertEditorPanel.kSimpleAlertEditorPanelStatePrefix
				+ kDangerActionsStatePrefix);
	}

	/**
	 * Expects a map filled by IStateSaver_saveState with the same keyPrefix. The operator,
	 * metric-level and mode entries are cast and unboxed directly, so a missing key throws
	 * NullPointerException and a value of the wrong type throws ClassCastException.
	 */
	public void IStateSaver_restoreState(Map stateContainer, String keyPrefix) {
		super.IStateSaver_restoreState(stateContainer, keyPrefix + SimpleAlertEditorPanel.kSimpleAlertEditorPanelStatePrefix);
		fMetricGroupingPicker.IStateSaver_restoreState(stateContainer, keyPrefix + SimpleAlertEditorPanel.kSimpleAlertEditorPanelStatePrefix);
		fHistoricalRangeTimeResolutionChooser.IStateSaver_restoreState(stateContainer, keyPrefix + SimpleAlertEditorPanel.kSimpleAlertEditorPanelStatePrefix);
		setCombinationOperatorCookie(((Integer)stateContainer.get(keyPrefix + kCombinationOperatorStateKey)).intValue());
		setComparisonOperatorCookie(((Integer)stateContainer.get(keyPrefix + kComparisonOperatorStateKey)).intValue());
		fCautionLevelPicker.IStateSaver_restoreState(stateContainer, keyPrefix + SimpleAlertEditorPanel.kSimpleAlertEditorPanelStatePrefix + kCautionLevelStatePrefix);
		fDangerLevelPicker.IStateSaver_restoreState(stateContainer, keyPrefix + SimpleAlertEditorPanel.kSimpleAlertEditorPanelStatePrefix + kDangerLevelStatePrefix);
		fCautionSustainAtLeastPicker.IStateSaver_restoreState(stateContainer, keyPrefix + SimpleAlertEditorPanel.kSimpleAlertEditorPanelStatePrefix + kCautionSustainAtLeastPrefix);
		fCautionSustainOfLastPicker.IStateSaver_restoreState(stateContainer, keyPrefix + SimpleAlertEditorPanel.kSimpleAlertEditorPanelStatePrefix + kCautionSustainOfLastPrefix);
		fDangerSustainAtLeastPicker.IStateSaver_restoreState(stateContainer, keyPrefix + SimpleAlertEditorPanel.kSimpleAlertEditorPanelStatePrefix + kDangerSustainAtLeastPrefix);
		fDangerSustainOfLastPicker.IStateSaver_restoreState(stateContainer, keyPrefix + SimpleAlertEditorPanel.kSimpleAlertEditorPanelStatePrefix + kDangerSustainOfLastPrefix);
		setMetricLevelNotification(((Boolean)stateContainer.get(keyPrefix + kMetricLevelStatePrefix))
				.booleanValue());
		setTriggerMode(((Integer)stateContainer.get(keyPrefix + kTriggerModeStateKey)).intValue());
		fCautionDelayField.IStateSaver_restoreState(stateContainer, keyPrefix
				+ kDangerDelayStatePrefix);
		fDangerDelayField.IStateSaver_restoreState(stateContainer, keyPrefix
				+ kCautionDelayStatePrefix);
		fCautionActionsPicker.IStateSaver_restoreState(stateContainer, keyPrefix + SimpleAlertEditorPanel.kSimpleAlertEditorPanelStatePrefix
				+ kCautionActionsStatePrefix);
		fDangerActionsPicker.IStateSaver_restoreState(stateContainer, keyPrefix + SimpleAlertEditorPanel.kSimpleAlertEditorPanelStatePrefix
				+ kDangerActionsStatePrefix);
	}

	/**
	 * Passes 0x0, meaning no validation constraints, to the two-argument form.
	 */
	public void IValidatable_validate() throws ValidationException {
		IValidatable_validate(0x0);
	}

	/**
	 * Base validation runs first, so its failures are reported before the threshold and sustain
	 * checks.
	 */
	public void IValidatable_validate(int validationConstraints) throws ValidationException {
		super.IValidatable_validate(validationConstraints);
		validateCautionDangerValues();
	}

	protected IStringLocalizer getStringLocalizer() {

		return super.getStringLocalizer();
	}

	protected ExtendedActionMonitor getActionMonitor() {
		return super.getActionMonitor();
	}

	/**
	 * Maps two items to 1-based codes, using index = code - 1.
	 */
	private class CombinationPicker extends JComboBox {
		private static final long serialVersionUID = -4839256030895212481L;

		public CombinationPicker() {
			addItem(getStringLocalizer().IStringLocalizer_getLocalizedString("Alert_MetricGrouping_Combination_Any_Name"));
			addItem(getStringLocalizer().IStringLocalizer_getLocalizedString("Alert_MetricGrouping_Combination_All_Name"));
		}

		/**
		 * Code 0 becomes index -1, which clears the selection. Codes above 2 make setSelectedIndex
		 * throw IllegalArgumentException.
		 */
		public void setCombination(int combinationCode) {
			setSelectedIndex(combinationCode - 1);
		}

		/**
		 * With nothing selected, getSelectedIndex is -1, so this returns 0.
		 */
		public int getCombination() {
			return getSelectedIndex() + 1;
		}
	}

	/**
	 * Four items in fixed order give codes 1 less than, 2 greater than, 3 equal to and 4 not equal
	 * to; validateCautionDangerValues relies on codes 1, 2 and 4. Unlike the other pickers, its
	 * labels come from Messages rather than the panel's localizer.
	 */
	private class ComparisonPicker extends JComboBox {
		private static final long serialVersionUID = 8514507170772027378L;

		public ComparisonPicker() {
			addItem(Messages.getString("SimpleAlertEditorPanel.LessThan"));
			addItem(Messages.getString("SimpleAlertEditorPanel.GreaterThan"));
			addItem(Messages.getString("SimpleAlertEditorPanel.EqualTo"));
			addItem(Messages.getString("SimpleAlertEditorPanel.NotEqualTo"));
		}

		public void setComparison(int comparisonCode) {
			setSelectedIndex(comparisonCode - 1);
		}

		public int getComparison() {
			return getSelectedIndex() + 1;
		}
	}

	/**
	 * Codes 1 to 4 follow item order: each period, escalating edges, resolution, and resolution
	 * final state only. The listener in initUI disables the delay fields for codes 3 and 4.
	 */
	private class TriggerModePicker extends JComboBox {
		private static final long serialVersionUID = -8866536182331889308L;

		public TriggerModePicker() {
			addItem(getStringLocalizer().IStringLocalizer_getLocalizedString("Alert_Trigger_Each_Period_Name"));
			addItem(getStringLocalizer().IStringLocalizer_getLocalizedString("Alert_Trigger_Escalating_Edges_Name"));
			addItem(getStringLocalizer().IStringLocalizer_getLocalizedString("Alert_Trigger_Resolution_Name"));
			addItem(getStringLocalizer().IStringLocalizer_getLocalizedString("Alert_Trigger_Resolution_Final_State_Only_Name"));
		}

		/**
		 * Takes a trigger mode code and selects index code - 1, the same mapping as the other
		 * pickers.
		 */
		public void setTriggerMode(int comparisonCode) {
			setSelectedIndex(comparisonCode - 1);
		}

		public int getTriggerMode() {
			return getSelectedIndex() + 1;
		}
	}

	/**
	 * Accepts drops of simple alert items only, directs them to this panel, and supplies
	 * TransferablesDroppedAction to apply them.
	 */
	private class DropConspirator extends ADomainAwareLocalityAgnosticDropTargetConspirator {
		public DropConspirator() {
			super(getActionMonitor(), new ItemType[] { SimpleAlertItemType.kSimpleAlertItemType }, false, SimpleAlertEditorPanel.this,
					getThornhillUserInterface());
		}

		public IExtendedAction IExtendedDropTargetConspirator_getItemsDroppedAction() {
			return new TransferablesDroppedAction();
		}
	}

	protected class TransferablesDroppedAction extends AStateToggleTransferablesDroppedAction {

		private static final long serialVersionUID = -7659062416396542188L;

		public TransferablesDroppedAction() {
		
			super(getStringLocalizer(), "Drop Items", SimpleAlertEditorPanel.this);
		}

		/**
		 * Applies the dropped alert's current descriptor through the editable-only path, then
		 * passes this panel to setNewStateFromStateSaver as the state saver.
		 */
		public void simpleAlertDropped(ThornhillAlert alert, int index) {
			setEditableStateFromAlertDescriptor((ESESimpleAlertDescriptor)alert.getCurrentESEAlertDescriptor());
			setNewStateFromStateSaver(SimpleAlertEditorPanel.this);
		}
	}

	/**
	 * Pass-through override; AlertListener calls it when an alert descriptor changes.
	 */
	protected void noticeDescriptorChangedAsync() {
		super.noticeDescriptorChangedAsync();
	}

	/**
	 * Pass-through override; AlertListener calls it when a rewind completes.
	 */
	protected void noticeRewindCompleteAsync() {
		super.noticeRewindCompleteAsync();
	}

	/**
	 * Reports historical range support unconditionally, matching the
	 * HistoricalRangeTimeResolutionChooser this panel uses for frequency.
	 */
	public boolean isHistoricalRangeSupported() {
		return true;
	}

	/**
	 * Forwards descriptor changes and rewind completion events to the async notice methods above.
	 */
	public class AlertListener extends ThornhillAlertEventAdapter {
		public void IGizmoEventListener_gizmoDescriptorChanged(ThornhillGizmoEvent event) {
			noticeDescriptorChangedAsync();
		}

		public void IGizmoEventListener_gizmoRewindComplete(ThornhillGizmoEvent event) {
			noticeRewindCompleteAsync();
		}
	}
	
	/**
	 * Builds a new ValidateAction on every call, over getValidatable() with the default
	 * apply-failed message prefix.
	 */
	protected IExtendedAction getValidateAndThrowErrorAction () {

		IExtendedAction validateAction = null;
		IValidatable validatable = getValidatable();
		ILocalizableMessage validationFaileMessagePrefix = new SimpleLocalizableMessage("Validation_Default_Apply_Failed_Phrase");
		validateAction = new ValidateAction(getStringLocalizer(), validatable, validationFaileMessagePrefix);
		return validateAction;

		
	}
	
	/**
	 * Decides from the alert name and the name of its bundle. If the bundle cannot be found, the
	 * alert is treated as not a resource alert.
	 */
	private void setResourceAlertFlag(ESESimpleAlertDescriptor descriptor) {
		try {
			String moduleName = getThornhillBundledConstruct().getThornhillBundle().getName();
			fResourceAlert = AppMapAlertUtil.isResourceAlert(descriptor.getName(), moduleName);
		}catch(ConstructNotFoundException e) {
			fResourceAlert =false;
		}
	}
	
}
