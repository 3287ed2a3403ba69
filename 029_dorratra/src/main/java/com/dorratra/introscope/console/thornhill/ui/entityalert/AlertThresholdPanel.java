package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.introscope.console.thornhill.ui.alert.Messages;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertInterval;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertLevelType;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertProblemType;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertSensitivity;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertSensitivityDefaults;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertSensitivityType;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertThresholdModel;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.WilyMultiLineLabel;
import com.dorratra.ui.vpat.AccessibilityUtils;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.PlainDocument;

/**
 * Edits the thresholds and sensitivity of one alert level (danger or caution) for one problem
 * type. Field edits and picker choices are written straight into the attached model as they
 * happen.
 */
public class AlertThresholdPanel extends JPanel implements KWilyUserInterfaceConstants {

	private static final long serialVersionUID = 4016482932109842493L;

	private static final Insets    kStandardInsets = new Insets(7,5,0,0);
	private final AlertLevelType   fAlertLevel;
	private final IGenericServices fGenericServices;

	private JLabel                         fThresholdLowLabel;
	private JTextField                     fThresholdLowField;
	private ThresholdLowDocumentListener   fThresholdLowDocumentListener;

	private JLabel                         fThresholdHighLabel;
	private JTextField                     fThresholdHighField;
	private ThresholdHighDocumentListener  fThresholdHighDocumentListener;

	private AlertSensitivityTypePicker      fSensitivityPicker;
	private SensitivityPickerActionListener fSensitivityPickerActionListener;

	private AlertSensitivity    fSensitivity;

	private WilyMultiLineLabel  fProblemLabel;

	private AlertProblemType    fProblemType;
	private AlertInterval       fAlertInterval;
	private String              fMetricName;
	
	private AlertThresholdModel fDataModel;

	/**
	 * Creates a new panel to allow configuring of threshold values for a specific alert level (danger or caution) and a specific problem type.
	 *
	 * @param genericServices  The global generic services object.
	 * @param alertLevel       Configuring of the threshold values applying to this level.
	 * @param problemType      The problem type to be configured.
	 */
	public AlertThresholdPanel(IGenericServices genericServices, AlertLevelType alertLevel, AlertProblemType problemType) {
		// Must be assigned before initUI(), which builds the header message key from
		// fAlertLevel.name().
		fAlertLevel = alertLevel;
		fGenericServices = genericServices;
		fAlertInterval = AlertInterval.getDefaultAlertInterval();
		fDataModel	= null;

		initUI();

		// Labels that depend on the problem type are only set by refreshUI(), so call it after
		// construction before the labels show any text.
		fProblemType = problemType;
	}

	/*
	 *  Set data model
	 */
	public void setDataModel(AlertThresholdModel dataModel) {
		// Does not refresh the fields; call loadDataModel() to show the model's values.
		fDataModel = dataModel;
	}

	/*
	 *  Refresh UI from data model
	 */
	protected void loadDataModel() {
		if (fDataModel == null)
			return;
		
		// Must run before the sensitivity type is looked up below, which reads fSensitivity.
		setSensitivity(fDataModel.getSensitivity());
		// setText fires this panel's document listeners, so the model is written back with the
		// value just read from it.
		setThresholdLowValue(fDataModel.getThresholdLow());
		// For a non-ranged type the high field is cleared; if it held text, the listener then
		// stores null as the model's high threshold.
		setThresholdHighValue(fProblemType.isRanged() ? fDataModel.getThresholdHigh() : null);
		AlertSensitivityType sensitivity = AlertSensitivityDefaults.getSensitivityType(fAlertLevel, fSensitivity);		
		// Turns off the custom sensitivity dialog while the picker is set from code, so loading a
		// CUSTOM sensitivity does not open the dialog. It is turned back on right after.
		fSensitivityPickerActionListener.enableCustomSensitivityDialog(false);
		fSensitivityPicker.setSelectedItem(sensitivity);
		fSensitivityPickerActionListener.enableCustomSensitivityDialog(true);
	}
	
	/**
	 * Initializes the AlertThresholdPanel ui elements.
	 */
	protected void initUI() {
		setLayout(new GridBagLayout());
		//
		// Header: Danger Threshold, Caution Threshold
		//
		JLabel lLabelHeader = new JLabel(Messages.getString("AlertThresholdPanel.LevelLabel." + fAlertLevel.name())); //$NON-NLS-1$
		lLabelHeader.setForeground(kDialogHighlightColor);
		lLabelHeader.setFont(new Font("Dialog", Font.BOLD, lLabelHeader.getFont().getSize())); //$NON-NLS-1$
		add(lLabelHeader, new GridBagConstraints(0, 0, 2, 1, 1, 0.5, GridBagConstraints.LINE_START, GridBagConstraints.NONE, kEmptyInsets, 0, 0));
		//
		// Threshold Low label and field 
		//
		fThresholdLowLabel = new JLabel();
		add(fThresholdLowLabel, new GridBagConstraints(0, 1, 1, 1, .6, 0.5, GridBagConstraints.LINE_END, GridBagConstraints.NONE, kStandardInsets, 0, 0));
		fThresholdLowField = new JTextField();
		fThresholdLowField.setColumns(8);
		// The digit-only document must be installed before the listener is added, since
		// setDocument replaces the document that a listener added earlier would be attached to.
		fThresholdLowField.setDocument(new IntegerDocument());
		fThresholdLowDocumentListener = new ThresholdLowDocumentListener();
		fThresholdLowField.getDocument().addDocumentListener(fThresholdLowDocumentListener);
		add(fThresholdLowField, new GridBagConstraints(1, 1, 1, 1, .4, .5, GridBagConstraints.LINE_START, GridBagConstraints.NONE, kStandardInsets, 0, 0));
		//
		// Threshold High label and field 
		//
		fThresholdHighLabel = new JLabel();
		add(fThresholdHighLabel, new GridBagConstraints(0, 2, 1, 1, .6, 0.5, GridBagConstraints.LINE_END, GridBagConstraints.NONE, kStandardInsets, 0, 0));
		fThresholdHighField = new JTextField();
		fThresholdHighField.setColumns(8);
		fThresholdHighField.setDocument(new IntegerDocument());
		fThresholdHighDocumentListener = new ThresholdHighDocumentListener();
		fThresholdHighField.getDocument().addDocumentListener(fThresholdHighDocumentListener);
		add(fThresholdHighField, new GridBagConstraints(1, 2, 1, 1, .4, .5, GridBagConstraints.LINE_START, GridBagConstraints.NONE, kStandardInsets, 0, 0));
		//
		// Sensitivity picker
		//
		String sensitivityLabelText = Messages.getString("AlertThresholdPanel.SensitivityLevel");
		add(new JLabel(sensitivityLabelText), new GridBagConstraints(0, 3, 1, 1, .6, 0.5, GridBagConstraints.LINE_END, 
																																				 GridBagConstraints.NONE, kStandardInsets, 0, 0));
		fSensitivityPicker = new AlertSensitivityTypePicker();
		fSensitivityPickerActionListener = new SensitivityPickerActionListener();
		AccessibilityUtils.setFormFieldAccessibleTitle(sensitivityLabelText, fSensitivityPicker);
		fSensitivityPicker.addActionListener(fSensitivityPickerActionListener);
		add(fSensitivityPicker, new GridBagConstraints(1, 3, 1, 1, .4, .5, GridBagConstraints.LINE_START, GridBagConstraints.NONE, kStandardInsets, 0, 0));
		//
		// Text area displaying a textual representation of the alert problem derived from the threshold values and interval 
		//
		fProblemLabel = new WilyMultiLineLabel();
		fProblemLabel.setDisabledTextColor(kDialogHighlightColor);
		add(fProblemLabel, new GridBagConstraints(0, 4, 2, 1, 1., 0.5, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, 
																			new Insets(7,0,0,0), 0, 0));
	}

	/**
	 * Refresh UI
	 */
	public void refreshUI() {
		// Non-ranged types use only the base label key; ranged types use the ".Low" and ".High"
		// variants.
		if (! fProblemType.isRanged()) {
			fThresholdLowLabel.setText(Messages.getString("AlertThresholdPanel.ThresholdLabel." + fProblemType.name()));      //$NON-NLS-1$
			AccessibilityUtils.setFormFieldAccessibleTitle(fThresholdLowLabel.getText(), fThresholdLowField);
		}
		else {
			fThresholdLowLabel.setText(Messages.getString("AlertThresholdPanel.ThresholdLabel." + fProblemType.name() + ".Low"));      //$NON-NLS-1$ //$NON-NLS-2$
			AccessibilityUtils.setFormFieldAccessibleTitle(fThresholdLowLabel.getText(), fThresholdLowField);
			fThresholdHighLabel.setText(Messages.getString("AlertThresholdPanel.ThresholdLabel." + fProblemType.name() + ".High"));      //$NON-NLS-1$ //$NON-NLS-2$
			AccessibilityUtils.setFormFieldAccessibleTitle(fThresholdHighLabel.getText(), fThresholdHighField);
		}		
    // A hidden high field keeps its text, but hasValidData() only checks it for ranged types.
    fThresholdHighLabel.setVisible(fProblemType.isRanged());
    fThresholdHighField.setVisible(fProblemType.isRanged());
    
		// Refresh problem text
		refreshProblemText();
	}

	/**
	 * Refresh problem text
	 */
	public void refreshProblemText() {
		fProblemLabel.setText(getProblemText(fSensitivity, fAlertInterval));
	}

	/**
	 * Returns a textual representation describing the alert based on the current settings.
	 * @param sensitivity     Alert sensitivity
	 * @param alertInterval   Alert interval
	 * @return A string
	 */	public String getProblemText(AlertSensitivity sensitivity, AlertInterval alertInterval) {
	 // With no sensitivity or no interval there is nothing to describe, so the text is empty.
	 if ((sensitivity == null) || (alertInterval == null))
	    return "";

	  String undefinedValue = Messages.getString("AlertThresholdPanel.UndefinedValue");
	  
		// Message arguments are the metric name, the low value and the high value. An empty field
		// shows the "undefined" text instead.
		String problemText = Messages.getString("AlertThresholdPanel.ProblemLabel." + fProblemType.name(),
																							              getMetricName(), 
																							              (getThresholdLowValue() != null) ? getThresholdLowValue() : undefinedValue,
																							              (getThresholdHighValue() != null) ? getThresholdHighValue() : undefinedValue);
		// Arguments are the problems count, the total samples span, the interval unit and the
		// samples count. For example, an interval count of 3 and 5 samples gives a span of 15.
		String sensitivityText = Messages.getString("AlertThresholdPanel.SensitivityLabel",
     		                                       (sensitivity.getProblemsCount() != null) ? sensitivity.getProblemsCount() : undefinedValue,
																							   ((alertInterval.getIntervalCount() != null) && (sensitivity.getSamplesCount() != null)) ? 
		                                               alertInterval.getIntervalCount() * sensitivity.getSamplesCount() : undefinedValue,
																								 alertInterval.getIntervalUnitType(),
																								 (sensitivity.getSamplesCount() != null) ? sensitivity.getSamplesCount() : undefinedValue);

		// The two sentences go on separate lines of the multi-line label.
		return problemText + "\n" + sensitivityText;
	}

	/**
	 * Returns the alert problem type configured in the panel.
	 *
	 * @return The problem type.
	 */
	protected AlertProblemType getProblemType() {
		return fProblemType;
	}

	/**
	 * Sets the problem type to be configured in the panel.
	 *
	 * @param problemType  The problem type to be configured.
	 */
	protected void setProblemType(AlertProblemType problemType) {
		// Only stores the type; refreshUI() is needed to update the labels and show or hide the
		// high field.
		if ((fProblemType == null) || (!fProblemType.equals(problemType))) {
			fProblemType = problemType;
		}
	}

	/**
	 * Returns the alert sensitivity configured in the panel.
	 *
	 * @return The sensitivity.
	 */
	protected AlertSensitivity getSensitivity() {
		return fSensitivity;
	}

	/**
	 * Sets the sensitivity to be show and configured in the panel.
	 *
	 * @param sensitivity  The sensitivity value to be displayed.
	 */
	protected void setSensitivity(AlertSensitivity sensitivity) {
		fSensitivity = sensitivity;
	}
	
	/**
	 * Returns the threshold low value configured in the panel.
	 *
	 * @return The value object, null if the UI's low threshold field is empty
	 */
	protected Long getThresholdLowValue() {
		// The document allows only digits, so the text parses unless it exceeds Long.MAX_VALUE
		// (more than 19 digits), which throws NumberFormatException.
		String strValue = fThresholdLowField.getText();
		if ((strValue != null) && (!strValue.isEmpty())) {
			return Long.valueOf(strValue);
		}
		return null;
	}

	/**
	 * Sets the threshold low value to be displayed and configured in the panel.
	 *
	 * @param value The threshold low value to be displayed.
	 */
	protected void setThresholdLowValue(Long value) {
		// Null clears the field.
		String strValue = (value == null) ? null : String.valueOf(value);
		fThresholdLowField.setText(strValue);
	}

	/**
	 * Returns the threshold high value configured in the panel.
	 *
	 * @return The value object, null if the UI's high threshold field is empty
	 */
	protected Long getThresholdHighValue() {
		String strValue = fThresholdHighField.getText();
		if ((strValue != null) && (!strValue.isEmpty())) {
			return Long.valueOf(strValue);
		}
		return null;
	}

	/**
	 * Sets the threshold high value to be displayed and configured in the panel.
	 *
	 * @param value The threshold high value to be displayed.
	 */
	protected void setThresholdHighValue(Long value) {
		String strValue = (value == null) ? null : String.valueOf(value);
		fThresholdHighField.setText(strValue);
	}

	/**
	 * Sets the alert interval used as a factor when updating the problem text
	 *
	 * @param alertInterval  The alertInterval object to be used as a factor when updating the problem text.
	 */
	protected void setAlertInterval(AlertInterval alertInterval) {
		fAlertInterval = alertInterval;
	}

	/**
	 * Returns the alert interval configured in the panel.
	 *
	 * @return The alert interval.
	 */
	protected AlertInterval getAlertInterval() {
		return fAlertInterval;
	}

	/**
	 * Set the metric name to show in the problem text
	 */
	protected void setMetricName(String metricName) {
		fMetricName = metricName;
	}

	/**
	 * Get the metric name to show in the problem text
	 */
	protected String getMetricName() {
		return fMetricName;
	}

	/**
	 * Check whether the panel has valid data
	 */
	public boolean hasValidData(boolean allowEmpty) {
		// Unless empty values are allowed, the low value is required, and the high value is also
		// required for ranged types.
		if (! allowEmpty) {
		  if (getThresholdLowValue() == null)
		  	return false;
		  if (fProblemType.isRanged() && (getThresholdHighValue() == null))
			  	return false;
		}

		// For ranged types low must not exceed high; equal values pass. For example, 10..10 is
		// valid and 11..10 is not.
		if (fProblemType.isRanged() && (getThresholdLowValue() != null) && (getThresholdHighValue() != null)
				&& (getThresholdLowValue() > getThresholdHighValue()))
			return false;

		return true;
	}

	/**
	 * Ui controller classes
	 */

	// Document listener for threshold low field
	private class ThresholdLowDocumentListener implements DocumentListener{
		/**
		 * Each insertion pushes the parsed value into the model; an emptied field stores null.
		 */
		public void insertUpdate(DocumentEvent e) {
			if (fDataModel != null)
				fDataModel.setThresholdLow(getThresholdLowValue());
		}

		public void removeUpdate(DocumentEvent e) {
			if (fDataModel != null)
				fDataModel.setThresholdLow(getThresholdLowValue());
		}

		/**
		 * Plain text documents only report text changes through insert and remove events, so
		 * nothing is done here.
		 */
		public void changedUpdate(DocumentEvent e) {
		}
	}


	// Document listener for threshold high field
	private class ThresholdHighDocumentListener implements DocumentListener{
		public void insertUpdate(DocumentEvent e) {
			if (fDataModel != null)
				fDataModel.setThresholdHigh(getThresholdHighValue());
		}

		public void removeUpdate(DocumentEvent e) {
			if (fDataModel != null)
				fDataModel.setThresholdHigh(getThresholdHighValue());
		}

		public void changedUpdate(DocumentEvent e) {
		}
	}

	// Listener for sensitivity selection
	private class SensitivityPickerActionListener implements ActionListener {

		private boolean fEnableCustomSensitivityDlg = true;

		public SensitivityPickerActionListener() {
		}

		public void enableCustomSensitivityDialog(boolean enable) {
			fEnableCustomSensitivityDlg = enable;
		}

		/**
		 * A preset selection replaces the sensitivity with that level's defaults. CUSTOM opens the
		 * dialog on this panel unless it is suppressed. Either way, the model then receives
		 * whatever getSensitivity() holds.
		 */
		public void actionPerformed(ActionEvent ae) {
			AlertSensitivityType newSelection = (AlertSensitivityType)fSensitivityPicker.getSelectedItem();
			if(newSelection != AlertSensitivityType.CUSTOM) {
				setSensitivity(AlertSensitivityDefaults.getSensitivity(fAlertLevel, newSelection));
			}
			else if(fEnableCustomSensitivityDlg){
				AlertSensitivityDialog dlg = new AlertSensitivityDialog(fGenericServices, AlertThresholdPanel.this);
				dlg.packAndShow();
			}

			// Update data model
			if (fDataModel != null)
				fDataModel.setSensitivity(getSensitivity());
		}
	}

	// Restrict entering to digits only in a text component
	private class IntegerDocument extends PlainDocument {

		private static final long serialVersionUID = -3476546022693747933L;

		@Override
		public void insertString(int offset, String string, AttributeSet attributes) {
			// The string must be non-empty, because its first character is read. Only that first
			// character is tested for being a control character; if it is one, the whole string is
			// inserted unchecked. No minus sign passes, so negative values cannot be typed.
			if (!Character.isISOControl(string.charAt(0)) && !isInteger(string))
				return;
			// Insert failures are swallowed, and the input is simply dropped.
			try {
				super.insertString(offset, string, attributes);
			} catch (Exception ex) {
			}
		}

		private boolean isInteger(String string) {
			boolean result = true;
			for (int i = 0; i < string.length(); i++) {
				if (!Character.isDigit(string.charAt(i)))
					return false;
			}
			return result;
		}
	}

}
