/*
 * A combo box holding every AlertTriggerModeType constant, added in declaration order, so the
 * selected item can be cast back to that enum.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertTriggerModeType;

import javax.swing.JComboBox;

public class AlertTriggerModePicker extends JComboBox {

	private static final long serialVersionUID = 8012820071836068937L;
	
	public AlertTriggerModePicker(){
		for (AlertTriggerModeType triggerType : AlertTriggerModeType.values()) {
			addItem(triggerType);
		}
	}

}
