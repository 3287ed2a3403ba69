/*
 * A panel holding a single combo box that lists the given alert action modules and reports the one
 * the user picked.
 */
package com.dorratra.introscope.console.thornhill.ui.alertaction;

import com.dorratra.introscope.console.thornhill.manager.alertaction.AAlertActionModule;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class AlertActionConcreteClassPicker extends JPanel {
	
	private static final long serialVersionUID = 8441204886287056865L;
	private JComboBox fClassListComboBox;

	public AlertActionConcreteClassPicker(AAlertActionModule[] choices) {
		buildUI(choices);
	}

	private void buildUI(AAlertActionModule[] choices) {
		fClassListComboBox = new JComboBox(choices);
		add(fClassListComboBox);
	}

	public AAlertActionModule getSelectedModule() {
		// A non-empty array starts with its first module selected; with an empty array this
		// returns null.
		return (AAlertActionModule) fClassListComboBox.getSelectedItem();
	}
}
