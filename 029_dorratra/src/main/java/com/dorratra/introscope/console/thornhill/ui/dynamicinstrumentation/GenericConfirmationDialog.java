/*
 * Shows a message in a modal dialog with OK and Cancel buttons and produces no value. The
 * constructor stores the message and then calls initUI, which stacks the message panel, a
 * separator and the button panel. OK runs the inherited validate-and-accept action, and Cancel
 * runs the inherited cancel action. Validation goes back to this same object, whose validate
 * methods are empty, so nothing in this class can turn OK into a validation failure.
 */
package com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation;

import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyFixedWidthMultiLineLabel;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.ui.swing.WilyBorderFactory;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * Modal dialog showing a message with OK and Cancel buttons.
 */
public class GenericConfirmationDialog extends AValidatableProducingModalDialog<Object>
	 implements IValidatable {
	
	private static final int kMessageWidth = 400;
	private String fMessage;
	private JButton fOkButton;
	private JButton fCancelButton;
	

	/**
	 * fMessage must be assigned before initUI runs, because configurePropertiesPanel reads it to
	 * build the label; reversing the two steps would build the label from a null message.
	 */
	public GenericConfirmationDialog(IGenericServices services, Component frame, String title, String message) {
		super(services, frame, title);
		fMessage = message;
		
		initUI();
	}

	private void initUI() {
		JPanel contentPane = new JPanel(new GridBagLayout());
		contentPane.setBorder(WilyBorderFactory.createDefaultBorder());

		JPanel propertiesPane = configurePropertiesPanel();
		JPanel buttonPane = configureButtonsPanel();
		// The layout is one column of three rows: the message in row 0, a separator in row 1 and
		// the buttons in row 2. The separator has a vertical weight of 0.0, so any extra height
		// goes to the message and button rows, which both have a weight of 1.0.
		contentPane.add(propertiesPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 3, 3), 0, 0));
		contentPane.add(new JSeparator(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 3, 3), 0, 0));
		contentPane.add(buttonPane, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 3, 3), 0, 0));
		setContentPane(contentPane);

		// pack lays out the components first, and then the size is set to the preferred size that
		// pack just computed.
		pack();
		setSize(getPreferredSize());
	}

	private JPanel configurePropertiesPanel() {
		JPanel propertiesPane = new JPanel(new GridBagLayout());
		propertiesPane.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		WilyFixedWidthMultiLineLabel label = new WilyFixedWidthMultiLineLabel(fMessage, kMessageWidth);
		propertiesPane.add(label, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 3, 3), 0, 0));
		return propertiesPane;
	}

	private JPanel configureButtonsPanel() {
		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		fOkButton = new JButton(Messages.getString("GenericConfirmationDialog.Ok"));
		fOkButton.setMargin(new Insets(2, 2, 2, 2));
		// The inherited validate-and-accept action is created with the dialog title, and making OK
		// the default button lets the Enter key trigger it.
		fOkButton.addActionListener(getValidateAndAcceptAction(getTitle(), null));
		getRootPane().setDefaultButton(fOkButton);
		fCancelButton = new JButton(Messages.getString("GenericConfirmationDialog.Cancel"));
		fCancelButton.setMargin(new Insets(2, 2, 2, 2));
		fCancelButton.addActionListener(getCancelAction());
		// Set the buttons the same width
		Dimension okSize = fOkButton.getPreferredSize();
		Dimension cancelSize = fCancelButton.getPreferredSize();
		int width = (okSize.width > cancelSize.width) ? okSize.width
				: cancelSize.width;
		int height = (okSize.height > cancelSize.height) ? okSize.height
				: cancelSize.height;
		// Both buttons get twice the larger width and the larger height; for example, OK at 50x24
		// and Cancel at 70x22 both become 140x24.
		Dimension size = new Dimension(width * 2, height);
		fOkButton.setPreferredSize(size);
		fCancelButton.setPreferredSize(size);
		buttonPane.add(fOkButton);
		buttonPane.add(fCancelButton);
		return buttonPane;
	}

	@Override
	public Object getProduction() {
		return null;
	}

	/**
	 * Returning this sends validation to the two empty methods below.
	 */
	protected IValidatable getValidatable() {
		return this;
	}

	/**
	 * Does nothing and throws nothing.
	 */
	@Override
	public void IValidatable_validate() throws ValidationException {
	}

	@Override
	public void IValidatable_validate(int validationFlags)
			throws ValidationException {
	}

}
