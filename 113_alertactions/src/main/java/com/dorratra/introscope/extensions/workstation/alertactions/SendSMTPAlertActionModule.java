/*
 * Offers the SMTP mail alert action: new actions start as a SendSMTPMailActionDescriptor built
 * from the bootstrap descriptor, the display name comes from the package bundle, and editing goes
 * through a freshly made SendSMTPMailActionEditor.
 */
package com.dorratra.introscope.extensions.workstation.alertactions;

import com.dorratra.introscope.console.thornhill.manager.alertaction.AAlertActionEditor;
import com.dorratra.introscope.console.thornhill.manager.alertaction.AAlertActionModule;
import com.dorratra.introscope.extensions.shared.alertactions.SendSMTPMailActionDescriptor;
import com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;

public class SendSMTPAlertActionModule extends AAlertActionModule
{
	@Override
	public AAlertActionDescriptor createNewActionAlertDescriptor ( ESEBootstrapDescriptor bootstrapDescriptor )
			throws ESEDescriptorException
	{
		// Any ESEDescriptorException from the descriptor constructor passes straight to the
		// caller.
		return new SendSMTPMailActionDescriptor ( bootstrapDescriptor );
	}

	@Override
	public String getLocalizedName ( )
	{
		return Messages.getString("SendSMTPAlertActionModule.Name"); //$NON-NLS-1$
	}

	@Override
	public AAlertActionEditor getEditor()
	{
		return new SendSMTPMailActionEditor ( );
	}
}
