/*
 * Combo box whose items are every AlertProblemType constant in the enum's declaration order, with
 * the first constant initially selected.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertProblemType;

import javax.swing.JComboBox;

public class AlertProblemTypePicker extends JComboBox {
	private static final long serialVersionUID = 6152940330609583472L;

	public AlertProblemTypePicker() {
		for (AlertProblemType problemType : AlertProblemType.values())
			addItem(problemType);
	}
}
