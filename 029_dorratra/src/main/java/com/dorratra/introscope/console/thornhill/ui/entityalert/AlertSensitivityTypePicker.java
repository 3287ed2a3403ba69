/*
 * Combo box whose items are every AlertSensitivityType constant in the enum's declaration order,
 * with the first constant initially selected.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertSensitivityType;

import javax.swing.JComboBox;

public class AlertSensitivityTypePicker extends JComboBox {
	private static final long serialVersionUID = 6152940330609583472L;

	public AlertSensitivityTypePicker() {
		for (AlertSensitivityType problemType : AlertSensitivityType.values())
			addItem(problemType);
	}
}
