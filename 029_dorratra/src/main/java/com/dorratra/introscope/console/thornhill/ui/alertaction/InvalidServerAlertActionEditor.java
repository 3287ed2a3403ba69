/*
 * Error editor for alert actions whose type is not recognised: it shows a message naming the
 * unknown action and refuses to turn its state back into a descriptor.
 */
package com.dorratra.introscope.console.thornhill.ui.alertaction;

import com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.UnknownAlertActionDescriptor;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.util.text.FormattedLocalizableMessage;

/**
 * An error editor used for Alert Actions types that are unknown to this
 * editor.
 * 
 * 
 */
public class InvalidServerAlertActionEditor extends AlertActionErrorEditor {
	public InvalidServerAlertActionEditor() {
		// Starts with an empty message; syncToDescriptor sets the real text once the descriptor is
		// known.
		super("");
	}


	@Override
	public AAlertActionDescriptor createDescriptorFromEditorState(
			ESEBootstrapDescriptor sharedInfo) throws ESEDescriptorException {
		// Every save attempt fails here with a message that carries the unknown action's name. The
		// current descriptor must be an UnknownAlertActionDescriptor, or the cast throws.
		throw new ESEDescriptorException(
			new FormattedLocalizableMessage("Unknown_Action_Save_Error", 
									 ((UnknownAlertActionDescriptor)getDescriptor()).getActionName()));
	}


	public void syncToDescriptor(AAlertActionDescriptor newDescriptor) {
		// Requires an UnknownAlertActionDescriptor; the message is set before the superclass sync
		// runs.
		setMessage( Messages.getString("InvalidServerAlertActionEditor.InvalidServerActionMessage", ((UnknownAlertActionDescriptor)newDescriptor).getActionName()) );
		super.syncToDescriptor( newDescriptor );
	}


}
