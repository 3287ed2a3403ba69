/*
 * Base for alert action editors whose whole state is a flat map of string parameters held in a
 * SimpleAlertActionDescriptor. Subclasses supply the action key, read the parameters from their
 * panel, and load a parameter map back into it. This class builds descriptors and saved state from
 * those hooks. Saving writes each parameter under prefix plus name, and restoring keeps only the
 * keys with that prefix, strips it and passes the map to syncPanelState, so a save and restore
 * with the same prefix round-trips.
 */
package com.dorratra.introscope.console.thornhill.ui.alertaction;

import com.dorratra.introscope.console.thornhill.manager.alertaction.AAlertActionEditor;
import com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.SimpleAlertActionDescriptor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class ASimpleAlertActionEditor extends AAlertActionEditor {

	public ASimpleAlertActionEditor() {
		super();
	}

	@Override
	public final void syncToDescriptor(AAlertActionDescriptor newDescriptor) {
		// The cast assumes the descriptor is a simple one; other descriptor types throw
		// ClassCastException.
		syncPanelState( ((SimpleAlertActionDescriptor) newDescriptor).getParameters() );
	}

	protected abstract void syncPanelState(Map parameters);

	@Override
	public final AAlertActionDescriptor createDescriptorFromEditorState(ESEBootstrapDescriptor bootstrapDescriptor) throws ESEDescriptorException {
		return new SimpleAlertActionDescriptor(bootstrapDescriptor, getAlertActionKey(), getParametersFromPanel());
	}

	protected abstract String getAlertActionKey() ;

	protected abstract Map<String, String> getParametersFromPanel() throws ESEDescriptorException ;

	@Override
	public final void IStateSaver_saveState(Map stateContainer, String prefix) {
		try {
			// If the panel cannot produce valid parameters, nothing is written and the container
			// keeps whatever it held.
			Map<String, String> parameters = getParametersFromPanel();
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				// With prefix "P_" the parameter "to" is stored under "P_to".
				stateContainer.put(prefix + entry.getKey(), entry.getValue());
			}
		} catch (ESEDescriptorException e) {
			// can't do anything
		}
	}
	@Override
	public final void IStateSaver_restoreState(Map stateContainer, String prefix) {
		Map newState = new HashMap();
		// Only keys that start with prefix belong to this editor; other keys are skipped, and
		// the prefix is dropped from each key that is kept.
		Iterator iter = stateContainer.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			if (!key.startsWith(prefix)) {
				continue;
			}
			key = key.substring(prefix.length());
			newState.put(key, entry.getValue());
		}
		// When no key matches, the panel is synced with an empty map.
		syncPanelState(newState);
	}
}
