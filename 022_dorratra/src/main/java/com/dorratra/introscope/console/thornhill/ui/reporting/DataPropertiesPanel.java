/*
 * A Swing panel that edits the data side of one report element: its time range (start, end,
 * duration, unit), whether it overrides the template's default range, its metric grouping, and its
 * remaining data attributes in a table. initGUI builds and wires the controls, and most of its
 * listeners call enableApplyAction; the unit combo and the metric grouping picker write straight
 * into the inherited element field. setElementRec loads an element, and updateUseDefaultsState
 * re-reads that element to refill and enable the time controls. stopEditing commits and validates
 * pending edits in a fixed order before the element is applied.
 */
package com.dorratra.introscope.console.thornhill.ui.reporting;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.ThornhillMetricGrouping;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.util.ConstructChooser;
import com.dorratra.introscope.console.thornhill.ui.util.IConstructFilter;
import com.dorratra.introscope.console.thornhill.ui.util.IThornhillItemSelectionListener;
import com.dorratra.introscope.console.thornhill.ui.util.SimpleConstructFilter;
import com.dorratra.introscope.console.thornhill.ui.util.ThornhillItemSelectionEvent;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.reporting.common.AttributeValidationException;
import com.dorratra.reporting.common.ReportDefaultsElement;
import com.dorratra.reporting.common.attrs.AttributeRec;
import com.dorratra.reporting.common.attrs.BooleanAttribute;
import com.dorratra.reporting.common.attrs.SelectionAttribute;
import com.dorratra.reporting.common.elements.AElement;
import com.dorratra.reporting.common.elements.MetricDataElement;
import com.dorratra.ui.swing.layout.TitleComponentPair;
import com.dorratra.ui.swing.layout.TitleComponentPairsPanelFactory;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.datetime.DateFormatException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DataPropertiesPanel extends ElementPanel
{
	private static final long serialVersionUID = 1L;
	protected JComboBox unitComboBox;
	protected TimeEditorPanel endPanel;
	protected TimeEditorPanel startPanel;
	protected JComponent metricGroupingPanel;
	protected JTextField durationField;
	private ThornhillUserInterface fThornhillUI;
	private AttributeJTable selectionAttrTable;
	static ImageIcon pickIcon = IconMgr.get("com/dorratra/images/select_16.png");
	
	/**
	 * Stays null when the report template manager UI is absent, so every use below checks for null
	 * first.
	 */
	private ConstructChooser fMGPicker;
	
	private AttributeTableModel fAttributesModel;
	private JCheckBox fOverrideDateDefaults;
	private JButton attributeClearButton;
	private JLabel fTimeRangeLabel;
	// notified when the metric grouping name is used as the element title
	protected IThornhillItemSelectionListener fMGnameAsTitleListener;
	/**
	 * Handed out by getMGChangeReciever; it answers with getSelectedMetricGroupName, so callers
	 * always see the picker's current choice.
	 */
	private IMGSelectionChangeReceiver fMGNameListener;
	
	public DataPropertiesPanel(SmartReportGUI parent, IModuleFeedbackChannel moduleFeedback)
	{
		super(parent, moduleFeedback);
		
		// Runs after super so that inherited services such as fGenericServices and fSmartReportGUI
		// already exist when the controls are built.
		initGUI();
	}

	protected void initGUI()
	{
		JLabel periodLabel = new JLabel();
		periodLabel.setIconTextGap(4);
		periodLabel.setText(Messages.getString("QueryParameterPanel.PeriodLabel")); //$NON-NLS-1$
		periodLabel.setHorizontalTextPosition(SwingConstants.TRAILING);

		unitComboBox = new JComboBox<>();

		durationField = new JTextField();
		durationField.setColumns(5);
		durationField.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
			}
		});
		durationField.addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent e)
			{
			}
		});
		
		JPanel durationPanel = new JPanel();
		// Two rows of label/field pairs: duration on the first row and unit on the second.
		durationPanel.setLayout(new GridLayout(2, 2, 4, 4));

		// Add controls to panel
		durationPanel.add(new JLabel(Messages.getString("QueryParameterPanel.DurationLabel"), SwingConstants.RIGHT));
		durationPanel.add(durationField);
		durationPanel.add(new JLabel(Messages.getString("QueryParameterPanel.UnitLabel"), SwingConstants.RIGHT));
		durationPanel.add(unitComboBox);
		
		durationPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(4, 4, 4, 4)));
		
		// Only marks the panel as changed; the date values themselves are read from the element
		// model, which the TimeEditorPanels are bound to in updateUseDefaultsState.
		DocumentListener onDocumentEdit = new DocumentListener()
		{

			public void insertUpdate(DocumentEvent e)
			{
				enableApplyAction();
			}

			public void removeUpdate(DocumentEvent e)
			{
				enableApplyAction();
			}

			public void changedUpdate(DocumentEvent e)
			{
				enableApplyAction();
			}
		};
		durationField.addKeyListener(fKeyListener);
		
		JLabel l2 = new JLabel(Messages.getString("QueryParameterPanel.EndTimeLabel")); //$NON-NLS-1$
		JLabel l1 = new JLabel(Messages.getString("QueryParameterPanel.StartTimeLabel")); //$NON-NLS-1$

		// create/position the end date calendar control
		endPanel = new TimeEditorPanel(fGenericServices); 
		endPanel.setAttribute("endTime");

		// create/position the start date calendar control
		startPanel = new TimeEditorPanel(fGenericServices); 
		startPanel.setAttribute("startTime");

		// setup date selectors listeners - dateTimeSelector
		startPanel.setDateTimeSelectorListeners(onDocumentEdit);
		endPanel.setDateTimeSelectorListeners(onDocumentEdit);
        endPanel.setToolTipText(Messages.getString("QueryParameterPanel.EndTimeToolTip")); //$NON-NLS-1$
        startPanel.setToolTipText(Messages.getString("QueryParameterPanel.StartTimeToolTip")); //$NON-NLS-1$

        durationPanel.setToolTipText(Messages.getString("QueryParameterPanel.DurationToolTip")); //$NON-NLS-1$
        durationField.setToolTipText(durationPanel.getToolTipText());
		
		JPanel timePanel = new JPanel(new GridBagLayout());

		GridBagConstraints checkboxC = new GridBagConstraints();
		// REMAINDER puts the checkbox and the time range label on rows of their own above the time
		// grid; updateUseDefaultsState shows only one of the two at a time.
		checkboxC.gridwidth = GridBagConstraints.REMAINDER;
		checkboxC.anchor = GridBagConstraints.WEST;
		fOverrideDateDefaults = new JCheckBox(Messages.getString("DataPropertiesPanel.OverrideTemplateRange"));
		timePanel.add(fOverrideDateDefaults, checkboxC);
		fTimeRangeLabel = new JLabel(Messages.getString("DataPropertiesPanel.DefaultTimeRange"));
		checkboxC.insets = new Insets(4, 4, 6, 2);
		timePanel.add(fTimeRangeLabel, checkboxC);
		
		// Fires for programmatic setSelected calls as well as user clicks; useDefaultsValueChanged
		// ignores calls where the element already matches the checkbox.
		fOverrideDateDefaults.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e)
			{
				enableApplyAction();
				useDefaultsValueChanged();
			}
			
		});
		
		GridBagConstraints labelC = new GridBagConstraints();
		GridBagConstraints fieldC = new GridBagConstraints();
		GridBagConstraints timeintervalC = new GridBagConstraints();
		labelC.anchor = GridBagConstraints.EAST;
		labelC.insets = new Insets(2,6,2,4);
		fieldC.fill = GridBagConstraints.BOTH;
		// The duration panel follows the start editor in row 1, ends its row, and spans rows 1 and
		// 2, so the start and end editors on rows 1 and 2 share one duration box to their right.
		timeintervalC.gridwidth = GridBagConstraints.REMAINDER;
		timeintervalC.gridheight = 2;
		timeintervalC.gridy = 1;
		labelC.gridx = 0; fieldC.gridx = 1;
		labelC.gridy = 1; fieldC.gridy = 1;
		timePanel.add(l1, labelC);
		timePanel.add(startPanel, fieldC);
		timePanel.add(durationPanel, timeintervalC);
		++labelC.gridy; ++fieldC.gridy;
		timePanel.add(l2, labelC);
		timePanel.add(endPanel, fieldC);
		AccessibilityUtils.setWilyOnFocusBorder(timePanel);
		
		// add missing accessible name and mark the relationship between the time labels and the controls
		timePanel.getAccessibleContext().setAccessibleName(fTimeRangeLabel.getText());
		startPanel.setAccessibleLabel(l1);
		endPanel.setAccessibleLabel(l2);
		
		// MetricGroups
		TitleComponentPair[] pairs=new TitleComponentPair[1];
		// The picker is only built when a template manager UI exists; otherwise a plain label
		// takes its place and fMGPicker stays null.
		if (fSmartReportGUI.getReportTemplateManagerUI() != null) {
			fThornhillUI = fSmartReportGUI.getReportTemplateManagerUI().getThornhillUserInterface();
		  	// The picker is limited to metric groupings of the domain bound to this module's
		  	// current bundle, found by module ID and then by domain ID.
		  	ThornhillBundle bundle = fThornhillUI.getAllManagersHandle().getBundleManager().lookupBundle(fSmartReportGUI.getModuleID());
		  	ThornhillDomain domain = fThornhillUI.getAllManagersHandle().getDomainManager().lookupDomain(bundle.getCurrentESEBundleDescriptor().getDomainID());
			IConstructFilter constructFilter = new SimpleConstructFilter(domain.getDomain());
			fMGPicker = new ConstructChooser(fGenericServices, fThornhillUI, constructFilter, MetricGroupingItemType.kMetricGroupingItemType, true, true);
			fMGPicker.setUseMaximumWidth(true);
			fMGPicker.addIThornhillItemSelectionListener (new IThornhillItemSelectionListener(){
				// Order matters: the grouping ID is written to the element first, and then the
				// title is updated only when the element still uses its default title. The title
				// is the picked name; when the picker is cleared it falls back to the element's
				// default name, or to the localized "None" text if there is none.
				public void IThornhillItemSelectionListener_valueChanged(ThornhillItemSelectionEvent e) {
					enableApplyAction();
					metricGroupingSelectionAction(e.getSelectedItems());
					// also update the element title if need be.
					if (element instanceof MetricDataElement && ((MetricDataElement)element).isUseDefaultTitle()) {
						// use the new MG name 
						if (e.getSelectedItems()[0] != null) {
							element.setTitle(e.getSelectedItems()[0].toString());
						} else {
							// here we have set the MG to null, we need to obtain the default template element name to set the title
							String defaultTitle = ((MetricDataElement)element).getDefaultElementName();
							if (defaultTitle != null)
								element.setTitle(defaultTitle);
							else
								element.setTitle(Messages.getString("DataPropertiesPanel.None"));
						}
						// Refreshes the element list so the new title shows there, then forwards
						// the same event to the listener set through setMGnameAsTitleListener.
						fSmartReportGUI.refreshElementList();
						// propagate event to Metric controls
						if (fMGnameAsTitleListener!=null) {
							fMGnameAsTitleListener.IThornhillItemSelectionListener_valueChanged(e);
						}
					}
				}
				
			});
			
			String mg = fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("MetricGrouping_Noun");
		    pairs[0] = new TitleComponentPair(mg, fMGPicker);
			
		    metricGroupingPanel= TitleComponentPairsPanelFactory.getDefaultTitleComponentPairsPanel(pairs, fGenericServices.IGenericServices_getStringLocalizer());
		}
		else {
			metricGroupingPanel = new JLabel("Metric Grouping Selection not available");
		}

		// The model receives this panel as well as the services; setElementRec later feeds it the
		// element's non-date data attributes.
		fAttributesModel = new AttributeTableModel(this, fGenericServices);
		selectionAttrTable = new AttributeJTable(fAttributesModel, fGenericServices);
		selectionAttrTable.setBackground(getBackground());
		
		unitComboBox.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e)
			{
				enableApplyAction();
				// Writes the display value into the element on every selection. A rejected value
				// shows an error dialog, and the boolean result is dropped here.
				setTimeAttributeValue("unit", (String)unitComboBox.getSelectedItem());
			}
		});

		GridBagConstraints gbc = new GridBagConstraints();
		GridBagLayout gbl = new GridBagLayout();
		JPanel selectors = new JPanel(gbl);

		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 0;
		// Every cell ends its row, so the time panel, grouping panel, attribute table and button
		// bar stack in a single column.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = new Insets(0, 0, 0, 0);

		selectors.add(timePanel, gbc);
		selectors.add(metricGroupingPanel, gbc);

		attributeClearButton = new JButton();
		attributeClearButton.setText(Messages.getString("SmartReportGUI.ClearButtonLabel")); //$NON-NLS-1$
		attributeClearButton.setToolTipText(Messages.getString("DisplayPropertiesPanel.ResetToolTip")); //$NON-NLS-1$
		attributeClearButton.addActionListener(new ActionListener()
		{

			public void actionPerformed(ActionEvent e)
			{
				enableApplyAction();
				selectionAttrTable.attributeClearAction();
			}
		
		});

		// Only the table row gets vertical weight, so extra height goes to the table rather than
		// to the selectors above it.
		gbc.weighty = 1;
		gbc.weightx = 0;
		// small top inset separates the attribute table from the cells above it
		gbc.insets = new Insets(1, 0, 0, 0);
		selectors.add(new JScrollPane(selectionAttrTable), gbc);
		
		gbc.weighty = 0;
		gbc.weightx = 1;
		gbc.insets = new Insets(0, 0, 0, 0);
		JPanel attributeControlPanel=new JPanel();
		attributeControlPanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,5));
		attributeControlPanel.add(attributeClearButton);
		selectors.add(attributeControlPanel, gbc);

		JPanel jp = new JPanel(new BorderLayout());
		jp.add(selectors, BorderLayout.WEST);
		add(jp, BorderLayout.CENTER);

		// The table's editors share the panel's listeners, so editing a cell marks the panel as
		// changed just like the other fields do.
		selectionAttrTable.setCBEditorItemListener(fItemListener);
		selectionAttrTable.setTextEditorKeyListener(fKeyListener);
		selectionAttrTable.setTimeEditorKeyListener(fKeyListener);
		selectionAttrTable.setTimeEditorActionListener(fActionListener);
		selectionAttrTable.setCBEditorKeyListener(fKeyListener);
		
		fMGNameListener = new IMGSelectionChangeReceiver(){

			public String getSelectedMGName()
			{
				return getSelectedMetricGroupName();
			}};
			
		// Called last so the base panel's own setup runs after every control here exists.
		super.initGUI();
	}

	/**
	 * Syncs the element's useTemplateDefaultDateRange flag with the checkbox and then refreshes
	 * the time controls from the element.
	 */
	protected void useDefaultsValueChanged()
	{
		boolean isSelected = fOverrideDateDefaults.isSelected();
		if(element != null)
		{
			BooleanAttribute attr = (BooleanAttribute)element.getAttributeRecForThisElement("useTemplateDefaultDateRange");
			// The flag is the inverse of the checkbox. Example: checkbox selected and flag true
			// gives true ^ false = true, so the flag is set to "false". With the flag already
			// false it gives true ^ true = false, and nothing is written; this keeps the
			// programmatic setSelected in updateUseDefaultsState from rewriting the element.
			boolean isReallyChanged = isSelected ^ !attr.getBooleanValue();
			if(isReallyChanged)
			{
				element.setAttributeNativeValue("useTemplateDefaultDateRange", String.valueOf(!isSelected));
				// When the range is first overridden, the four time attributes are reset to the
				// template defaults so the editors start from those values; this only happens when
				// the element has defaults.
				if(isSelected && element.getDefaults() != null)
				{
					element.resetToDefaultValue("startTime");
					element.resetToDefaultValue("endTime");
					element.resetToDefaultValue("duration");
					element.resetToDefaultValue("unit");
				}
			}
		}
		updateUseDefaultsState();
	}

	/**
	 * Acts only on a single selection of a MetricDataElement. A null item clears the grouping, and
	 * any other item is cast to ThornhillMetricGrouping for its ID.
	 */
	protected void metricGroupingSelectionAction(IThornhillItem[] selectedItems)
	{
		if(element instanceof MetricDataElement && selectedItems.length==1) {
			if (selectedItems[0] != null) {
				((MetricDataElement)element).setMetricGroupingID(((ThornhillMetricGrouping)selectedItems[0]).getMetricGroupingID());
			} else {
				((MetricDataElement)element).setMetricGroupingID(null);
			}
		}
	}
	
	public JPanel getBasePanel()
	{
		return this;
	}

	public void setElementRec(AElement rec)
	{
		super.setElementRec(rec);
		// On null the grouping panel and clear button are disabled and the table is emptied. The
		// early return skips updateUseDefaultsState, so the time controls are not refreshed on
		// this path.
		metricGroupingPanel.setEnabled(rec != null);
		attributeClearButton.setEnabled(rec != null);
		if(rec == null)
		{
			fAttributesModel.setElement(null, null);
			return;
		}
		// Date attributes are left out of the table because the start/end editors above edit them.
		fAttributesModel.setElement(rec, rec.getDataAttributesWithoutDates());
		
		metricGroupingPanel.setVisible(rec instanceof MetricDataElement);
		if (fMGPicker != null) {
			fMGPicker.setEnabled(rec instanceof MetricDataElement);
			// isEnabled is true only when rec is a MetricDataElement, so the cast below only runs
			// for that type.
			if (fMGPicker.isEnabled()) {
				ESEMetricGroupingID metricGroupingID = ((MetricDataElement)rec).getMetricGroupingID();
				ThornhillMetricGrouping mg = fThornhillUI.getAllManagersHandle().getMetricGroupingManager().lookupMetricGrouping(metricGroupingID);
				fMGPicker.setConstruct(mg);
			} else {
				fMGPicker.unsetConstruct();
			}
			// Revalidates because the grouping panel's visibility may have changed above.
			revalidate();
		}
		
		updateUseDefaultsState();
	}
	
	/**
	 * Pushes the element's time values into the controls and sets which of them are usable. Fields
	 * are editable for a ReportDefaultsElement, or when the override checkbox is selected. The
	 * checkbox is hidden for no element or a defaults element, and the fixed time range label is
	 * shown exactly when the checkbox is hidden.
	 */
	private void updateUseDefaultsState()
	{
		if(element != null)
		{
			boolean overrideDefaults = !((BooleanAttribute)element.getAttributeRecForThisElement("useTemplateDefaultDateRange")).getBooleanValue();
			// setSelected is only called on a real difference, because it fires the item listener,
			// which calls back into useDefaultsValueChanged.
			if(fOverrideDateDefaults.isSelected() != overrideDefaults)
				fOverrideDateDefaults.setSelected(overrideDefaults);
			
			startPanel.setModel(element);
			endPanel.setModel(element);
			durationField.setText(element.getString("duration"));
			SelectionAttribute unitAttr = (SelectionAttribute) element.getEffectiveAttribute("unit");
			
			// The combo model is rebuilt from the unit attribute's display choices on each
			// refresh, with its current display value preselected.
			DefaultComboBoxModel unitCBModel = new DefaultComboBoxModel(unitAttr.getDisplayChoices());
			unitCBModel.setSelectedItem(unitAttr.getDisplayValue());
			unitComboBox.setModel(unitCBModel);
		}
		boolean enableFields = element != null && (element instanceof ReportDefaultsElement || fOverrideDateDefaults.isSelected());
		startPanel.setEnabled(enableFields);
		endPanel.setEnabled(enableFields);
		unitComboBox.setEnabled(enableFields);
		durationField.setEnabled(enableFields);
		fOverrideDateDefaults.setVisible(!(element == null || element instanceof ReportDefaultsElement));
		fTimeRangeLabel.setVisible(!fOverrideDateDefaults.isVisible());
		
	}

	private boolean durationFieldAction()
	{
		return setTimeAttributeValue("duration", durationField.getText());
	}


	/**
	 * Needs a non-null element. The record is fetched before the write so its display name can go
	 * into the validation error dialog; the method returns false after showing it.
	 */
	private boolean setTimeAttributeValue(String attr, String value)
	{
		AttributeRec rec = element.getAttributeRecForThisElement(attr);
		try {
			element.setAttributeDisplayValue(attr, value);
		} catch (AttributeValidationException e) {
			GUIUtils.errorMsg(fGenericServices, Messages.getString("QueryParameterPanel.ValidationError", rec.getDisplayName(), e.getMessage()), fSmartReportGUI.getDialog()); //$NON-NLS-1$
			return false;
		}
		
		return true;	
	}
	/**
	 * Commits pending edits and validates them; returns false if any value is invalid.
	 */
	boolean stopEditing()
	{		
		try {
			if (element == null) {
				// does not have an element
				return true;
			}

			// edit fields used elsewhere in the properties panel
			boolean isValidDuration = durationFieldAction();
			// The duration is committed first; if it is rejected, the date range, title and table
			// are left uncommitted.
			if (!isValidDuration)
				return false;

			// check the selected date range for validity
			element.validateDateRange();
			
			// UI: if the MG picker changes, update the chart selected name as required.
			if(element instanceof MetricDataElement && ((MetricDataElement)element).isUseDefaultTitle()
					&& getSelectedMetricGroupName() != null
					&& !getSelectedMetricGroupName().equals(element.getTitle())) {
				element.setTitle(getSelectedMetricGroupName());
				fSmartReportGUI.refreshElementList();
			}
			
			// The table is committed last; its own stopEditing reports invalid entries.
			if(!selectionAttrTable.stopEditing()) {
				return false; // ERROR: attribute table has an invalid entry
			}
		
		} catch (DateFormatException e) {
			GUIUtils.errorMsg(fGenericServices, Messages.getString("QueryParameterPanel.DateValidationError", e.getMessage()), fSmartReportGUI.getDialog()); //$NON-NLS-1$
			return false;
		}
		return true;
	}

	/**
	 * Disables every time control and the picker. enableAllElements turns back on only the
	 * checkbox and the picker; the time fields get their state from updateUseDefaultsState.
	 */
	void disableAllElements()
	{
		if (fOverrideDateDefaults != null) { // if no element then nothing is selected,
						  // nothing can be enabled,
						  // thus we check for nulls.
			fOverrideDateDefaults.setEnabled(false);
		}
		
		if (unitComboBox != null) 
			unitComboBox.setEnabled(false);

		if (durationField != null) 
			durationField.setEnabled(false);

		if (startPanel != null) 
			startPanel.setEnabled(false);

		if (endPanel != null) 
			endPanel.setEnabled(false);
		
		if (fMGPicker != null) 
			fMGPicker.setEnabled(false);
	}
	
	void enableAllElements() {
		if (fOverrideDateDefaults != null) { // if no element then nothing is selected,
						  // nothing can be enabled, 
						  // thus we check for nulls.
			fOverrideDateDefaults.setEnabled(true);
		}
		if (fMGPicker != null) {
			fMGPicker.setEnabled(true);
		}		
	}

	/**
	 * Prefers the picker's chosen grouping, then the MetricDataElement's default element name. It
	 * returns null when neither gives a name, for example when the picker is empty and the element
	 * is of another type.
	 */
	private String getSelectedMetricGroupName()
	{
		String mgName=null;
		if (fMGPicker != null && fMGPicker.getConstruct() != null) {
			mgName =  fMGPicker.getConstruct().toString();
		} else if (element instanceof MetricDataElement) {
			mgName=((MetricDataElement)element).getDefaultElementName();
		}
		return mgName;
	}
	
	/**
	 * The listener only receives picker events that changed a default title.
	 */
	void setMGnameAsTitleListener(IThornhillItemSelectionListener listener)
	{
		fMGnameAsTitleListener = listener;
	}

	IMGSelectionChangeReceiver getMGChangeReciever()
	{
		return fMGNameListener;
	}
}
