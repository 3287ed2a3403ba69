package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.alert.Messages;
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

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Specialized panel for EntityAlert properties/description - for the summary view.
 */
public class EntityAlertSummaryPropertiesPanel extends AEntityAlertPanel implements KWilyUserInterfaceConstants
{
	private static final long serialVersionUID = 7519512699355738631L;

	private WilyNoTabTextArea fDescriptionField;
	
	private DescriptionDocumentListener fDescriptionDocumentListener;

	/**
	 * A checkbox that marks the alert as disabled.
	 */
	private JCheckBox fDisabledCheckbox;
	
	private DisableChangeListener fDisableChangeListener;

	/**
	 * Constructor.
	 * 
	 * @param workingDataModel The working (cumulative edits) EntityAlert data model
	 * @param originalDataModel The original EntityAlert data model (as it was being produced before edits to a working model are made)
	 * @param uiServices The UI services 
	 * @param metricPrefix The agent metric prefix
	 */
	public EntityAlertSummaryPropertiesPanel(EntityAlertModel workingDataModel, EntityAlertModel originalDataModel, IUserInterfaceServices uiServices, AgentMetricPrefix metricPrefix)
	{
		super(workingDataModel, originalDataModel, uiServices, metricPrefix);

		// initUI must run first, because setDisabled dereferences the check box that initUI
		// creates. The listeners are already attached, so loading also writes each value back into
		// the working model.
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
				
				// The filler takes all extra width at weight 1.0 against 0.25 for the labels. Of
				// 100 spare pixels, 20 go to the label column and 80 here.
				contentsPanel.add(Box.createRigidArea(new Dimension(1,1)), new GridBagConstraints(2, 0, 1, 3, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.VERTICAL, kEmptyInsets, 0, 0));

			/**
			 * Label: Settings
			 *           */
			contentsPanel.add(new JLabel(Messages.getString("EntityAlertPropertiesPanel.SettingsLabel")), new GridBagConstraints(0, 1, 1, 1, 0.25, 0.0, GridBagConstraints.FIRST_LINE_END, GridBagConstraints.NONE, kStandardInsets, 0, 0));

				/**
				 * A group holding the settings of the entity alert.
				 *           */
				JPanel settingsPanel = new JPanel(new GridBagLayout());
				settingsPanel.setBorder(new LineBorder(Color.GRAY));
				
					/**
					 * Check box: disables the alert.
					 */
					fDisabledCheckbox = new JCheckBox(Messages.getString("EntityAlertSummaryPropertiesPanel.SettingsDisabled"));
					fDisableChangeListener = new DisableChangeListener();
					fDisabledCheckbox.addChangeListener(fDisableChangeListener);
					// The only row in this settings group. The bottom inset of 10 gives the
					// padding that the full panel gets from its interval row.
					settingsPanel.add(fDisabledCheckbox, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(10, 13, 10, 0), 0, 0));
					
				contentsPanel.add(settingsPanel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(7, 5, 0, 0), 0, 0));
	
		GridBagConstraints constr = new GridBagConstraints();
		add(contentsPanel, constr);
	}

	/**
	 * Returns the description value.
	 * @return the description value.
	 */
	protected String getDescription()
	{
		// Null only before initUI has assigned the field.
		if (fDescriptionField == null)
			return null;
		
		return fDescriptionField.getText();
	}

	/**
	 * Sets the description value.
	 * @param description the description value.
	 */
	protected void setDescription(String description)
	{
		if (fDescriptionField != null)
			fDescriptionField.setText(description);
	}

	/**
	 * Returns the disabled value.
	 * @return the disabled value.
	 */
	protected boolean isDisabled()
	{
		if (fDisabledCheckbox == null)
			return false;
		
		return fDisabledCheckbox.isSelected();
	}

	/**
	 * Sets the disabled value.
	 * @param disabled the disabled value.
	 */
	protected void setDisabled(boolean disabled)
	{
		// No null check, unlike isDisabled, so this requires initUI to have run.
		fDisabledCheckbox.setSelected(disabled);
	}

	/**
	 * Load the alert (entity) selection data model.
	 */
	@Override
	protected void loadDataModel()
	{
		if (fWorkingDataModel == null)
			return;
		
		// Each setter here fires its listener, which writes the same value back into the working
		// model.
		setDescription(fWorkingDataModel.getDescription());
		setDisabled(fWorkingDataModel.isDisabled());
	}
	
	/**
	 * Listener for the description field.
	 */
	private class DescriptionDocumentListener implements DocumentListener
	{
		@Override
		public void insertUpdate(DocumentEvent e)
		{
			// Both insert and remove push the text, because setText fires a remove and then an
			// insert.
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
	 * Listener for the disable check box.
	 */
	private class DisableChangeListener implements ChangeListener
	{
		@Override
		public void stateChanged(ChangeEvent changeEvent)
		{
			// Also fires on armed, pressed and rollover changes of the check box, so the same
			// value can be written several times per click.
			fWorkingDataModel.setDisabled(isDisabled());
		}
	}
	
}
