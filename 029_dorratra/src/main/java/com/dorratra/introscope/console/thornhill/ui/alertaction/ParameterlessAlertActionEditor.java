/*
 * Editor for alert actions that take no parameters: an empty panel, nothing to sync and an empty
 * parameter map. Only the action key passed to the constructor tells one action kind from another.
 */
package com.dorratra.introscope.console.thornhill.ui.alertaction;

import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.ui.IGenericServices;

import java.util.Collections;
import java.util.Map;

import javax.swing.JPanel;

/**
 * A simple editor to handle alert actions with no parameters
 */
public class ParameterlessAlertActionEditor extends ASimpleAlertActionEditor {

	private final String fAlertActionKey;
	
	public ParameterlessAlertActionEditor(String actionKey) {
		fAlertActionKey = actionKey;
	}


	public final JPanel initUI(IGenericServices genericServices) {
		return new JPanel();
	}

	protected final void syncPanelState(Map parameters) {
		// no op
	}

	protected final Map<String,String> getParametersFromPanel() throws ESEDescriptorException {
		// Collections.EMPTY_MAP is immutable, so callers must not add entries to the result.
		return Collections.EMPTY_MAP;
	}

	@Override
	protected String getAlertActionKey() {
		return fAlertActionKey;
	}
}
