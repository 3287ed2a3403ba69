/*
 * Registers a console-notification alert action that takes no parameters: its display name comes
 * from this package's message bundle, and each getEditor call returns a new parameterless editor
 * keyed by ConsoleNotificationAction.
 */
package com.dorratra.introscope.extensions.workstation.alertactions;

import com.dorratra.introscope.console.thornhill.manager.alertaction.AAlertActionEditor;
import com.dorratra.introscope.console.thornhill.manager.alertaction.ASimpleAlertActionModule;
import com.dorratra.introscope.console.thornhill.ui.alertaction.ParameterlessAlertActionEditor;

public class ConsoleNotificationAlertActionModule extends ASimpleAlertActionModule
{
	@Override
	public String getLocalizedName ( )
	{
		return Messages.getString("ConsoleNotificationAlertActionModule.Name"); //$NON-NLS-1$
	}

	@Override
	public AAlertActionEditor getEditor()
	{
		return new ParameterlessAlertActionEditor ("ConsoleNotificationAction"); //$NON-NLS-1$
	}
}
