/*
 * Offers the shell-command alert action: new actions start as a ShellCommandActionDescriptor built
 * from the bootstrap descriptor, the display name comes from the package bundle, and editing goes
 * through a freshly made ShellCommandActionEditor.
 */
package com.dorratra.introscope.extensions.workstation.alertactions;

import com.dorratra.introscope.console.thornhill.manager.alertaction.AAlertActionEditor;
import com.dorratra.introscope.console.thornhill.manager.alertaction.AAlertActionModule;
import com.dorratra.introscope.extensions.shared.alertactions.ShellCommandActionDescriptor;
import com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;

public class ShellCommandAlertActionModule extends AAlertActionModule
{
	@Override
	public AAlertActionDescriptor createNewActionAlertDescriptor ( ESEBootstrapDescriptor bootstrapDescriptor )
			throws ESEDescriptorException
	{
		// Any ESEDescriptorException from the descriptor constructor reaches the caller unchanged.
		return new ShellCommandActionDescriptor ( bootstrapDescriptor );
	}

	@Override
	public String getLocalizedName ( )
	{
		return Messages.getString("ShellCommandAlertActionModule.Name"); //$NON-NLS-1$
	}

	@Override
	public AAlertActionEditor getEditor ( )
	{
		// A new editor per call keeps widget state separate between editing sessions.
		return new ShellCommandActionEditor ( );
	}
}
