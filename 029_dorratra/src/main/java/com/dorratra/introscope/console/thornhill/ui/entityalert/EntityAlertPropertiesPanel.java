package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.alert.Messages;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertInterval;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertIntervalUnitType;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.EntityAlertEntityType;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.EntityAlertModel;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.WilyMultiLineLabel;
import com.dorratra.ui.WilyNoTabTextArea;
import com.dorratra.ui.vpat.AccessibilityUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Specialized panel for EntityAlert properties/description
 */
public class EntityAlertPropertiesPanel extends AEntityAlertPanel implements KWilyUserInterfaceConstants
{
	private static final long serialVersionUID = 2190665168909069536L;

	private WilyNoTabTextArea fDescriptionField;
	
	private DescriptionDocumentListener fDescriptionDocumentListener;

	/**
	 * A checkbox that marks the alert as disabled.
	 */
	private JCheckBox fDisabledCheckbox;
	
	private DisableAllChangeListener fDisableAllChangeListener;

	/**
	 * A checkbox that sets whether location alerts are included.
	 * Only created for entity types other than customer experience.
	 */
	private JCheckBox fLocationAlertsCheckbox;
	
	private IncludeLocationChangeListener fIncludeLocationChangeListener;

	/**
	 * A combo box to select the unit of the alert interval.
	 */
	private AlertIntervalPicker fIntervalUnitPicker;
	
	private IntervalActionListener fIntervalActionListener;
	
	private JTextField fIntervalField;
	
	private IntervalDocumentListener fIntervalDocumentListener;

	/**
	 * Constructor.
	 * 
	 * @param workingDataModel The working (cumulative edits) EntityAlert data model
	 * @param originalDataModel The original EntityAlert data model (as it was being produced before edits to a working model are made)
	 * @param uiServices The UI services 
	 * @param metricPrefix The agent metric prefix
	 */
	public EntityAlertPropertiesPanel(EntityAlertModel workingDataModel, EntityAlertModel originalDataModel, IUserInterfaceServices uiServices, AgentMetricPrefix metricPrefix)
	{
		super(workingDataModel, originalDataModel, uiServices, metricPrefix);

		// initUI must run first: every setter used by loadDataModel reaches a field that only
		// initUI assigns. The listeners are already attached, so loading also writes each value
		// straight back into the working model.
		initUI();
		loadDataModel();
	}

	/**
	 * Initializes UI components.
	 */
	private void initUI()
	{
		/** a border for the group */
		setBorder(kStandardDialogBorder);

		/** set up layout */
		setLayout(new GridBagLayout());

		/** sub-panel contents */
		JPanel contentsPanel = new JPanel(new GridBagLayout());

			/**
			 * Label: Description, a text area where you can enter an optional description of 
			 * the entity alert.
			 *           */
			String descriptionLabel = Messages.getString("EntityAlertPropertiesPanel.DescLabel1") + "\n" + Messages.getString("EntityAlertPropertiesPanel.DescLabel2");
			contentsPanel.add(new WilyMultiLineLabel(descriptionLabel), new GridBagConstraints(0, 0, 1, 1, 0.25, 0.0, GridBagConstraints.FIRST_LINE_END, GridBagConstraints.NONE, kStandardInsets, 0, 0));

				/**
				 * A text area to describe the purpose of the entity alert.
				 *           */
				fDescriptionField = new WilyNoTabTextArea(5, 45);
				AccessibilityUtils.setFormFieldAccessibleTitle(descriptionLabel, fDescriptionField);
				fDescriptionField.setMinimumSize(new Dimension(360, 80));
				fDescriptionDocumentListener =  new DescriptionDocumentListener();
				fDescriptionField.getDocument().addDocumentListener(fDescriptionDocumentListener);

				fDescriptionField.setLineWrap(true);
				fDescriptionField.setWrapStyleWord(true);

				JScrollPane scrollingDesc = new JScrollPane(fDescriptionField);
				contentsPanel.add(scrollingDesc, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, kStandardInsets, 0, 0));
				
				// This filler has weightx 1.0 against 0.25 for the label column, so extra width
				// splits 20% / 80%: 100 spare pixels give 20 to the labels and 80 to the filler.
				// The field column keeps its preferred width.
				contentsPanel.add(Box.createRigidArea(new Dimension(1,1)), new GridBagConstraints(2, 0, 1, 3, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.VERTICAL, kEmptyInsets, 0, 0));

			/**
			 * Label: Settings
			 *           */
			contentsPanel.add(new JLabel(Messages.getString("EntityAlertPropertiesPanel.SettingsLabel")), new GridBagConstraints(0, 1, 1, 1, 0.25, 0.0, GridBagConstraints.FIRST_LINE_END, GridBagConstraints.NONE, kStandardInsets, 0, 0));

				/**
				 * A group of check boxes and interval fields that determine the settings
				 * of the entity alert and how often an alert is sent.
				 *           */
				JPanel settingsPanel = new JPanel(new GridBagLayout());
				// Next free row in settingsPanel. Each add takes the current value and advances
				// it, so an optional row leaves no gap.
				int gridY = 0;
				settingsPanel.setBorder(new LineBorder(Color.GRAY));
				
					/**
					 * Check box: disables the alert.
					 */
					fDisabledCheckbox = new JCheckBox(Messages.getString("EntityAlertPropertiesPanel.SettingsDisabled"));
					fDisableAllChangeListener = new DisableAllChangeListener();
					fDisabledCheckbox.addChangeListener(fDisableAllChangeListener);
					settingsPanel.add(fDisabledCheckbox, new GridBagConstraints(0, gridY++, 2, 1, 1.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(10, 13, 0, 0), 0, 0));
					
				// The location check box exists only for types other than CUSTOMER_EXPERIENCE.
				// Otherwise fLocationAlertsCheckbox stays null, and the rows below move up one
				// because gridY is not advanced.
				if (fWorkingDataModel.getEntityType() != EntityAlertEntityType.CUSTOMER_EXPERIENCE)
				{
					/**
					 * Check box: includes location alerts.
					 */
					fLocationAlertsCheckbox = new JCheckBox(Messages.getString("EntityAlertPropertiesPanel.SettingsLocationAlerts"));
					fIncludeLocationChangeListener = new IncludeLocationChangeListener();
					fLocationAlertsCheckbox.addChangeListener(fIncludeLocationChangeListener);
					settingsPanel.add(fLocationAlertsCheckbox, new GridBagConstraints(0, gridY++, 2, 1, 1.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(10, 13, 0, 0), 0, 0));
				} // end if (fWorkingDataModel.getEntityType() != EntityAlertEntityType.CUSTOMER_EXPERIENCE)

					/**
					 * A separator.
					 *           */
					settingsPanel.add(new JSeparator(SwingConstants.HORIZONTAL), new GridBagConstraints(0, gridY++, 2, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(12, 7, 0, 7), 0, 0));
					
					/**
					 * A group of objects (an input/editable text box
					 * and a combo box to select the interval unit).
					 *           */
					JPanel intervalPanel = new JPanel(new GridBagLayout());

						/**
						 * Label: interval
						 *           */
						String intervalLabel = Messages.getString("EntityAlertPropertiesPanel.SettingsIntervalLabel");
						intervalPanel.add(new JLabel(intervalLabel), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(10, 13, 0, 0), 0, 0));

						/**
						 * An input/editable text box (an integer value for the alert interval).
						 *           */
						fIntervalField = new JTextField();
						fIntervalField.setColumns(5);
						fIntervalField.setMinimumSize(new Dimension(45, 22));
						fIntervalField.setName("intervalCount");
						fIntervalField.setHorizontalAlignment(SwingConstants.RIGHT);
						// The replacement document has to be installed before the listener is
						// added below, so the listener lands on the document that is actually in
						// use and not on the discarded default one.
						fIntervalField.setDocument(new IntegerDocument());
						fIntervalDocumentListener =  new IntervalDocumentListener();
						fIntervalField.getDocument().addDocumentListener(fIntervalDocumentListener);
						AccessibilityUtils.setFormFieldAccessibleTitle(intervalLabel, fIntervalField);
						intervalPanel.add(fIntervalField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));

						/**
						 * A combo box to select the interval unit.
						 *           */
						fIntervalUnitPicker = new AlertIntervalPicker();
						AccessibilityUtils.setFormFieldAccessibleTitle(intervalLabel, fIntervalUnitPicker);
						fIntervalUnitPicker.setName("intervalUnit");
						fIntervalActionListener = new IntervalActionListener();
						fIntervalUnitPicker.addActionListener(fIntervalActionListener);
						intervalPanel.add(fIntervalUnitPicker, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(10, 3, 0, 0), 0, 0));

						intervalPanel.add(new JLabel("<html><b>" + Messages.getString("EntityAlertPropertiesPanel.SettingsIntervalWarningLabel") + "</b> " + Messages.getString("EntityAlertPropertiesPanel.SettingsIntervalWarningMessage") + "</html>"), new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(10, 13, 10, 0), 0, 0));
					
					settingsPanel.add(intervalPanel, new GridBagConstraints(1, gridY++, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(7, 0, 0, 0), 0, 0));

				contentsPanel.add(settingsPanel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(7, 5, 0, 0), 0, 0));

		// Default constraints: the contents keep their preferred size and stay centered when this
		// panel grows.
		GridBagConstraints constr = new GridBagConstraints();
		add(contentsPanel, constr);
	}

	/**
	 * Returns the description value.
	 * @return the description value.
	 */
	protected String getDescription()
	{
		if (fDescriptionField == null)
		{
			// The field is assigned only in initUI, so it is null only before the UI has been
			// built.
			return null;
		}
		
		return fDescriptionField.getText();
	}

	/**
	 * Sets the description value.
	 * @param description the description value.
	 */
	protected void setDescription(String description)
	{
		if (fDescriptionField != null)
		{
			fDescriptionField.setText(description);
		}
	}

	/**
	 * Returns the disabled value.
	 * @return the disabled value.
	 */
	protected boolean isDisabled()
	{
		if (fDisabledCheckbox == null)
		{
			return false;
		}
		
		return fDisabledCheckbox.isSelected();
	}

	/**
	 * Sets the disabled value.
	 * @param disabled the disabled value.
	 */
	protected void setDisabled(boolean disabled)
	{
		// Unlike isDisabled there is no null check, so this may only be called after initUI has
		// created the check box.
		fDisabledCheckbox.setSelected(disabled);
	}

	/**
	 * Returns the locations-contribute-to-alert value.
	 * @return the locations-contribute-to-alert value.
	 */
	protected boolean getLocationsContribute()
	{
		if (fLocationAlertsCheckbox == null)
		{
			return false;
		}
		
		return fLocationAlertsCheckbox.isSelected();
	}

	/**
	 * Sets the locations-contribute-to-alert value.
	 * @param contribute the locations-contribute-to-alert value.
	 */
	protected void setLocationsContribute(boolean contribute)
	{
		// Only valid when the check box exists, that is, for entity types other than
		// CUSTOMER_EXPERIENCE.
		fLocationAlertsCheckbox.setSelected(contribute);
	}

	/**
	 * Returns the interval count value, or null if a count isn't being used.
	 * @return the interval count value, or null if a count isn't being used.
	 */
	protected Integer getIntervalCount()
	{
		String strCount = getIntervalCountStr();
		// An empty field means no count and gives null. Integer.valueOf throws
		// NumberFormatException for text that is not a valid int, such as 2147483648.
		return (strCount == null || strCount.isEmpty() ? null : Integer.valueOf(strCount));
	}

	/**
	 * Sets the interval count value.
	 * @param count the interval count value, or null if a count isn't being used.
	 */
	protected void setIntervalCount(Integer count)
	{
		// A null count becomes null text, which clears the field. getIntervalCount then reads the
		// empty text back as null.
		String strCount = (count == null ? null : String.valueOf(count));
		setIntervalCountStr(strCount);
	}

	/**
	 * Returns the interval count (string) value, or null if the field doesn't exist.
	 * @return the interval count (string) value, or null if the field doesn't exist.
	 */
	protected String getIntervalCountStr()
	{
		if (fIntervalField == null)
		{
			return null;
		}
		
		return fIntervalField.getText();
	}

	/**
	 * Sets the interval count (string) value.
	 * @param count the interval count value.
	 */
	protected void setIntervalCountStr(String count)
	{
		if (fIntervalField != null)
		{
			fIntervalField.setText(count);
		}
	}

	/**
	 * Returns the interval unit type value.
	 * @return the interval unit type value.
	 */
	protected AlertIntervalUnitType getIntervalUnitType()
	{
		if (fIntervalUnitPicker == null)
		{
			return null;
		}
		
		// The cast requires every item in the picker to be an AlertIntervalUnitType. With nothing
		// selected, this returns null.
		return (AlertIntervalUnitType) fIntervalUnitPicker.getSelectedItem();
	}

	/**
	 * Sets the interval unit type value.
	 * @param type the interval unit type value.
	 */
	protected void setIntervalUnitType(AlertIntervalUnitType type)
	{
		if (fIntervalUnitPicker != null)
		{
			fIntervalUnitPicker.setSelectedItem(type);
		}
	}

	/**
	 * Load the alert (entity) selection data model.
	 */
	@Override
	protected void loadDataModel()
	{
		if (fWorkingDataModel == null)
		{
			return;
		}
		
		// Assumes the working model always holds a non-null AlertInterval.
		setIntervalCount(fWorkingDataModel.getAlertInterval().getIntervalCount());
		setIntervalUnitType(fWorkingDataModel.getAlertInterval().getIntervalUnitType());
		setDescription(fWorkingDataModel.getDescription());
		setDisabled(fWorkingDataModel.isDisabled());
		// Must test the same condition as initUI, because setLocationsContribute dereferences the
		// check box, which is null for CUSTOMER_EXPERIENCE.
		if (fWorkingDataModel.getEntityType() != EntityAlertEntityType.CUSTOMER_EXPERIENCE)
			setLocationsContribute(fWorkingDataModel.getIncludeLocationAlerts());
	}
	
	/**
	 * Listener for the description field.
	 */
	private class DescriptionDocumentListener implements DocumentListener
	{
		@Override
		public void insertUpdate(DocumentEvent e)
		{
			// Both insert and remove have to push the text, because setText fires a remove
			// followed by an insert, and typing or deleting fires only one of them.
			fWorkingDataModel.setDescription(getDescription());
		}
		
		@Override
		public void removeUpdate(DocumentEvent e)
		{
			fWorkingDataModel.setDescription(getDescription());
		}
		
		@Override
		public void changedUpdate(DocumentEvent e)
		{
			// This event will never be generated by a text component....
		}
	}
	
	/**
	 * Listener for the interval count field.
	 */
	private class IntervalDocumentListener implements DocumentListener
	{
		@Override
		public void insertUpdate(DocumentEvent e)
		{
			// AlertInterval is replaced rather than edited: only the count comes from the field,
			// and the unit is carried over from the model. Together with the unit listener, this
			// keeps the model as the one place holding both halves.
			fWorkingDataModel.setAlertInterval(new AlertInterval(getIntervalCount(), fWorkingDataModel.getAlertInterval().getIntervalUnitType()));
		}
		
		@Override
		public void removeUpdate(DocumentEvent e)
		{
			fWorkingDataModel.setAlertInterval(new AlertInterval(getIntervalCount(), fWorkingDataModel.getAlertInterval().getIntervalUnitType()));
		}
		
		@Override
		public void changedUpdate(DocumentEvent e)
		{
			// This event will never be generated by a text component....
		}
	}

	/**
	 * Listener for the disable-all check box.
	 */
	private class DisableAllChangeListener implements ChangeListener
	{
		@Override
		public void stateChanged(ChangeEvent changeEvent)
		{
			// A ChangeListener on a check box also fires for armed, pressed and rollover changes,
			// so this can write the same value many times per click.
			fWorkingDataModel.setDisabled(isDisabled());
		}
	}
	
	/**
	 * Listener for the location alerts check box.
	 */
	private class IncludeLocationChangeListener implements ChangeListener
	{
		@Override
		public void stateChanged(ChangeEvent changeEvent)
		{
			fWorkingDataModel.setIncludeLocationAlerts(getLocationsContribute());
		}
	}

	/**
	 * Listener for the interval unit picker action.
	 */
	private class IntervalActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// JComboBox fires this on programmatic setSelectedItem too, so loading the stored unit
			// also rebuilds the interval. The count is taken from the model, not the field, so
			// only the unit changes.
			fWorkingDataModel.setAlertInterval(new AlertInterval(fWorkingDataModel.getAlertInterval().getIntervalCount(), getIntervalUnitType()));
		}
	}
	
}
