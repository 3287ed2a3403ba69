/*
 * Document-modal dialog that edits a copy of the sensitivity held by an AlertThresholdPanel. Two
 * digit-only fields hold the problems count and the samples count. Each insert or removal in
 * either field writes the parsed value into the copy and calls refreshUI, which asks the parent
 * panel to describe the resulting problem for its alert interval and enables OK only while the
 * copy is valid. The parent receives a value only through OK, which calls setSensitivity and then
 * accepts the dialog.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.images.properties.KThornhillConsoleImagesKeys;
import com.dorratra.introscope.console.thornhill.ui.alert.Messages;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertSensitivity;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.WilyMultiLineLabel;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.swing.AValidatableModalDialog;
import com.dorratra.ui.vpat.AccessibilityUtils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.PlainDocument;

public class AlertSensitivityDialog extends AValidatableModalDialog implements KThornhillConsoleImagesKeys, KWilyUserInterfaceConstants, ActionListener {
	private static final Insets kStandardInsets = new Insets(7, 5, 0, 0);
    private static final String OK_BUTTON_COMMAND = "ok";	
	
    private AlertThresholdPanel fParentPanel;
	private WilyMultiLineLabel fProblemLabel;
	private JTextField fSamplesCountField;
	private JTextField fProblemsCountField;
	/**
	 * A private copy of the parent's sensitivity; every field edit lands here first.
	 */
	private AlertSensitivity fSensitivity;
    private JButton fOkButton;

    protected AlertSensitivityDialog(IGenericServices genericServices, AlertThresholdPanel parentPanel) {
        super(genericServices, parentPanel, Messages.getString("CustomSensitivityDialog.Title"), Dialog.ModalityType.DOCUMENT_MODAL);
        fParentPanel = parentPanel;
        // The copy must exist before initUI, which fills the fields from it. refreshUI runs last
        // because it needs the label and OK button that initUI creates.
        fSensitivity = new AlertSensitivity(parentPanel.getSensitivity());
        setResizable(false);
        initUI();
        refreshUI();
    }

    private void initUI()
    {
        JPanel contentPane = new JPanel();
        setContentPane(contentPane);
        contentPane.setLayout(new GridBagLayout());
        contentPane.setBorder(kStandardDialogBorder);

        String problemCountLabel = Messages.getString("CustomSensitivityDialog.ProblemCountLabel");
        // Rows 0 and 1 each hold a label in column 0 and a field in column 1. The rigid strut in
        // column 2 spans both rows and takes all the horizontal weight, so the fields keep their
        // own width.
        contentPane.add(new JLabel(problemCountLabel), new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 22, 0, kStandardInsets, 0, 0));
        fProblemsCountField = new JTextField();
        fProblemsCountField.setName("problemsCount");
        fProblemsCountField.setColumns(5);
        // The digit filter and the listener are installed before setText, so the initial value
        // already passes through both.
        fProblemsCountField.setDocument(new IntegerDocument());
        fProblemsCountField.getDocument().addDocumentListener(new ProblemsCountDocumentListener());
        fProblemsCountField.setMinimumSize(new Dimension(45, 22));
        fProblemsCountField.setText(String.valueOf(fSensitivity.getProblemsCount()));
        AccessibilityUtils.setFormFieldAccessibleTitle(problemCountLabel, fProblemsCountField);
        contentPane.add(fProblemsCountField, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 21, 0, kStandardInsets, 0, 0));
        contentPane.add(Box.createRigidArea(new Dimension(150, 1)), new GridBagConstraints(2, 0, 1, 2, 1.0D, 0.0D, 21, 3, kEmptyInsets, 0, 0));

        String valuesCountLabel = Messages.getString("CustomSensitivityDialog.ValuesCountLabel");
        contentPane.add(new JLabel(valuesCountLabel), new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, 22, 0, kStandardInsets, 0, 0));
        fSamplesCountField = new JTextField();
        fSamplesCountField.setName("samplesCount");
        fSamplesCountField.setColumns(5);
        fSamplesCountField.setDocument(new IntegerDocument());
        fSamplesCountField.getDocument().addDocumentListener(new SamplesCountDocumentListener());
        fSamplesCountField.setMinimumSize(new Dimension(45, 22));
        fSamplesCountField.setText(String.valueOf(fSensitivity.getSamplesCount()));
        AccessibilityUtils.setFormFieldAccessibleTitle(valuesCountLabel, fSamplesCountField);
        contentPane.add(fSamplesCountField, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 21, 0, kStandardInsets, 0, 0));

        fProblemLabel = new WilyMultiLineLabel();
        fProblemLabel.setDisabledTextColor(kDialogHighlightColor);
        // The problem label spans all three columns beneath the two input rows.
        contentPane.add(fProblemLabel, new GridBagConstraints(0, 2, 3, 1, 0.0D, 0.0D, 21, 2, new Insets(7, 0, 0, 0), 0, 0));
        contentPane.add(new JSeparator(0), new GridBagConstraints(0, 3, 3, 1, 0.0D, 0.0D, 21, 2, new Insets(10, 5, 0, 5), 0, 0));

        JPanel buttonBar = new JPanel(new FlowLayout(2, 7, 0));
        String okText = getStringLocalizer().IStringLocalizer_getLocalizedString("OK");
        String cancelText = getStringLocalizer().IStringLocalizer_getLocalizedString("Cancel");
        fOkButton = new JButton(okText);
        FontMetrics fontMetrics = fOkButton.getFontMetrics(fOkButton.getFont());
        // Both buttons share one width: the wider of the two localized captions plus 50 pixels.
        // For example, captions of 15 and 38 pixels give 88-pixel buttons.
        int btnWidth = Math.max(fontMetrics.stringWidth(okText), fontMetrics.stringWidth(cancelText)) + 50;
        fOkButton.setActionCommand(OK_BUTTON_COMMAND);
        fOkButton.addActionListener(this);
        fOkButton.setPreferredSize(new Dimension(btnWidth, fOkButton.getPreferredSize().height));
        // OK is the default button, so Enter can trigger it, but only while refreshUI keeps it
        // enabled.
        setDefaultButton(fOkButton);
        buttonBar.add(fOkButton);
        JButton cancelButton = new JButton(cancelText);
        cancelButton.setPreferredSize(new Dimension(btnWidth, cancelButton.getPreferredSize().height));
        // Cancel runs the dialog's own cancel action and never calls setSensitivity.
        WilyUIUtilities.setActionForButton(getCancelAction(), cancelButton);
        buttonBar.add(cancelButton);
        contentPane.add(buttonBar, new GridBagConstraints(0, 4, 3, 1, 0.0D, 1.0D, 23, 2, new Insets(15, 10, 0, 10), 0, 0));
    }
    
    public void refreshUI()
    {
        // The problem text is rebuilt from the current copy and the parent's alert interval on
        // every call.
        fProblemLabel.setText(fParentPanel.getProblemText(fSensitivity, fParentPanel.getAlertInterval()));
    	fOkButton.setEnabled(fSensitivity.isValid());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only button events are handled, and of those only the OK command; anything else is
        // ignored.
        if(!(e.getSource() instanceof JButton)) {
            return;
        }
        JButton button = (JButton)e.getSource();
        if(button.getActionCommand().equals(OK_BUTTON_COMMAND)) {
        	// The parent receives the edited sensitivity before accept closes the dialog.
        	fParentPanel.setSensitivity(fSensitivity);
            accept();
        }
    }

	protected Integer getProblemsCountValue() {
		String strValue = fProblemsCountField.getText();
		// Empty text maps to null rather than zero, so a cleared field leaves the count unset. A
		// digit string beyond the int range makes Integer.valueOf throw NumberFormatException.
		if (strValue == null || strValue.isEmpty())
			return null;
		else
			return Integer.valueOf(strValue);
	}
	
	protected void setProblemsCountValue(Integer value) {
		String strValue;
		// A null value clears the field. Setting the text fires the document listener, which
		// updates the sensitivity copy and refreshes the dialog.
		if (value == null)
			strValue = null;
		else {
			strValue = String.valueOf(value);
		}
		fProblemsCountField.setText(strValue);
	}
	
	protected Integer getSamplesCountValue() {
		String strValue = fSamplesCountField.getText();
		// Uses the same mapping as the problems count: empty text gives null, and any other text
		// is parsed as an int.
		if (strValue == null || strValue.isEmpty())
			return null;
		else
			return Integer.valueOf(strValue);
	}
	
	protected void setSamplesCountValue(Integer value) {
		String strValue;
		// As with the problems field, null clears the text, and the listener then pushes the
		// result into the copy.
		if (value == null)
			strValue = null;
		else {
			strValue = String.valueOf(value);
		}
		fSamplesCountField.setText(strValue);
	}
	
	// Document that only accepts digits (and control characters).
	private class IntegerDocument extends PlainDocument {
	    private static final long serialVersionUID = -3476546022693747933L;

		@Override
		public void insertString(int offset, String str, AttributeSet a) {
			// The same filter as in AEntityAlertPanel: an insert is dropped whole unless it starts
			// with a control character or is all digits. For example, 12 is kept and 1x2 is
			// rejected.
			if (!Character.isISOControl(str.charAt(0)) && !isInteger(str)) {
				return;
			}
			
			try {
				// Exceptions from the base insert, including those thrown by listeners it
				// notifies, are swallowed silently.
				super.insertString(offset, str, a);
			} catch (Exception e) {
			}
		}
		
	    private boolean isInteger(String str) {
	    	for (int i = 0; i < str.length(); i++) {
	    		if (Character.isDigit(str.charAt(i)) == false) return false;
	    	}
	    	return true;
	    }
	}

	private class ProblemsCountDocumentListener implements DocumentListener {
		@Override
		public void insertUpdate(DocumentEvent e) {
			// The whole field is re-read rather than just the inserted fragment, so the copy
			// always matches the current text.
			fSensitivity.setProblemsCount(getProblemsCountValue());
			refreshUI();
		}
	
		@Override
		public void removeUpdate(DocumentEvent e) {
			// When setText replaces the text, a removal comes before the insertion. The count is
			// briefly null whenever the removal empties the field.
			fSensitivity.setProblemsCount(getProblemsCountValue());
			refreshUI();
		}
	
		@Override
		public void changedUpdate(DocumentEvent e) {
		}
	}

	private class SamplesCountDocumentListener implements DocumentListener {
		@Override
		public void insertUpdate(DocumentEvent e) {
			// Mirrors the problems listener for the samples count: it re-reads the whole field,
			// then refreshes the dialog.
			fSensitivity.setSamplesCount(getSamplesCountValue());
			refreshUI();
		}
	
		@Override
		public void removeUpdate(DocumentEvent e) {
			// Deleting every digit sets the samples count to null, which refreshUI then judges
			// through isValid.
			fSensitivity.setSamplesCount(getSamplesCountValue());
			refreshUI();
		}
	
		@Override
		public void changedUpdate(DocumentEvent e) {
		}
	}
}
