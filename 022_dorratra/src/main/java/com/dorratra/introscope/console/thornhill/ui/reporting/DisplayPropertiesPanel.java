/*
 * Shows an element's display attributes in an editable table, with a Clear button below it. The
 * constructor builds the UI through initGUI, which relies on the listeners and services that the
 * ElementPanel constructor has already set. Those listeners are attached to the table's editors,
 * so edits tell the parent GUI that the report changed. setElementRec hands the element and its
 * attributes to the table model, and the two reset methods toggle the Clear button.
 */
package com.dorratra.introscope.console.thornhill.ui.reporting;

import com.dorratra.reporting.common.elements.AElement;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class DisplayPropertiesPanel extends ElementPanel {
	private static final long serialVersionUID = -5788607144839867449L;
	protected AttributeTableModel attributeTableModel;

	private AttributeJTable attributeTable;

	private JButton attributeClearButton;

	public DisplayPropertiesPanel(SmartReportGUI parent,
			IModuleFeedbackChannel feedback) {
		super(parent, feedback);
		// initGUI is called only after the superclass constructor has created fGenericServices and
		// the three listeners, which it needs.
		initGUI();
	}

	/**
	 * initGUI
	 * 
	 * Initializes UI components
	 */
	@Override
	public void initGUI() {
		attributeTableModel = new AttributeTableModel(fSmartReportGUI.getDialog(), fGenericServices);
		AttributeTableModel model = attributeTableModel;
		attributeTable = new AttributeJTable(model, fGenericServices);
		attributeTable.setBackground(this.getBackground());

		attributeClearButton = new JButton();
		attributeClearButton.setText(Messages
				.getString("SmartReportGUI.ClearButtonLabel"));//$NON-NLS-1$

		attributeClearButton.setToolTipText(Messages
				.getString("DisplayPropertiesPanel.ResetToolTip"));
		attributeClearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				attributeTable.attributeClearAction();
			}
		});

		JPanel attributeControlPanel = new JPanel();
		attributeControlPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
				5, 5));
		attributeControlPanel.add(attributeClearButton);

		JScrollPane attributeScrollPane = new JScrollPane(attributeTable);

		this.setLayout(new BorderLayout(0, 0));
		this.add(attributeScrollPane, BorderLayout.CENTER);
		this.add(attributeControlPanel, BorderLayout.SOUTH);

		// Each editor kind gets the shared listeners, so a combo selection, checkbox toggle, time
		// entry or typed character calls enableApplyAction.
		attributeTable.setCBEditorItemListener(fItemListener);
		attributeTable.setBooleanEditorItemListener(fItemListener);
		attributeTable.setTimeEditorActionListener(fActionListener);
		attributeTable.setTimeEditorKeyListener(fKeyListener);
		attributeTable.setTextEditorKeyListener(fKeyListener);
		attributeTable.setCBEditorKeyListener(fKeyListener);

		// The superclass call adds the 6-pixel left and right empty border.
		super.initGUI();
	}

	/**
	 * stopEditing
	 * 
	 * calls stop editing for the attribute table
	 * 
	 * @return editing status of the attribute table
	 * 
	 */
	@Override
	public boolean stopEditing() {
		return attributeTable.stopEditing();
	}

	/**
	 * setElementRec
	 * 
	 * Set AElement object
	 * 
	 * 
	 * @param rec
	 *            AElement containing data to be shown
	 * 
	 */
	@Override
	public final void setElementRec(AElement rec) {
		super.setElementRec(rec);
		// With a null element the model gets this empty list, so getDisplayAttributes is never
		// called on null.
		Collection attributes = Collections.EMPTY_LIST;
		updateModelFromElement(rec, attributes);
	}

	protected void updateModelFromElement(AElement rec, Collection attributes) {
		if (rec != null) {
			attributes = rec.getDisplayAttributes();
		}
		attributeTableModel.setElement(rec, attributes);
	}
	
	void disableResetAction() {
		// Greys out the Clear button; enableResetAction turns it back on.
		attributeClearButton.setEnabled(false);
	}

	/**
	 * enableResetAction
	 * 
	 * Enables reset action
	 */
	void enableResetAction() {
		attributeClearButton.setEnabled(true);
	}
}
