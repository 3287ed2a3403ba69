/*
 * Combo box whose items are every AlertIntervalUnitType constant in the enum's declaration order,
 * with the first constant initially selected.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertIntervalUnitType;

import javax.swing.JComboBox;

public class AlertIntervalPicker extends JComboBox {
	private static final long serialVersionUID = 1049684143355889592L;

	public AlertIntervalPicker() {
		for (AlertIntervalUnitType intervalType : AlertIntervalUnitType.values())
			addItem(intervalType);
	}
}
