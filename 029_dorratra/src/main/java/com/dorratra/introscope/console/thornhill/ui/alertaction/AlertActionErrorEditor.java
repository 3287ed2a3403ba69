/*
 * Sub-editor used when an alert action's own editor cannot be created: it shows a fixed message in
 * a padded label and has no editable fields. It keeps the last descriptor it was synced to and
 * returns that same object when asked to build one, so saving through it leaves the settings as
 * loaded. Saving and restoring state do nothing.
 */
package com.dorratra.introscope.console.thornhill.ui.alertaction;

import com.dorratra.introscope.console.thornhill.manager.alertaction.AAlertActionEditor;
import com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.ui.IGenericServices;

import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

class AlertActionErrorEditor extends AAlertActionEditor {

	/**
	 * Null until syncToDescriptor runs, so building a descriptor before any sync returns null.
	 */
	private AAlertActionDescriptor fDescriptor;
	private JLabel fLabel;
	private JPanel fPanel = new JPanel();
	
	/**
	 * 
	 * @param localizedMessage is already internationalized.
	 */
	public AlertActionErrorEditor(String localizedMessage) {
		fLabel = new JLabel();
		setMessage(localizedMessage);
		fPanel.add(fLabel);
		// A 5-pixel empty margin on each side keeps the message off the panel's edges.
		fPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		fPanel.revalidate();
	}
	
	@Override
	public JPanel initUI(IGenericServices services) {
		return fPanel;
	}

	protected void setMessage(String message) {
		fLabel.setText(message);
	}
	protected AAlertActionDescriptor getDescriptor() {
		return fDescriptor;
	}

	@Override
	public void syncToDescriptor(AAlertActionDescriptor newDescriptor) {
		fDescriptor = newDescriptor;
	}

	@Override
	public AAlertActionDescriptor createDescriptorFromEditorState(ESEBootstrapDescriptor sharedInfo) throws ESEDescriptorException {
		// The bootstrap argument is ignored; the loaded descriptor comes back unchanged.
		return fDescriptor;
	}

	@Override
	public void IStateSaver_saveState(Map stateContainer, String sharedPrefix) {
		// no state right now for this editor
	}
	@Override
	public void IStateSaver_restoreState(Map stateContainer, String sharedPrefix) {
		// no state right now for this editor
	}
}
