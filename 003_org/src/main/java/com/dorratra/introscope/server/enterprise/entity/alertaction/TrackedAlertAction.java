package com.dorratra.introscope.server.enterprise.entity.alertaction;

import com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

/**
 * An alert action as the server keeps it: its descriptor (as configured in a management module),
 * with the log and the localizer its executions use.
 */
public class TrackedAlertAction
{
	private final AAlertActionDescriptor fDescriptor;

	private final IModuleFeedbackChannel fFeedback;

	private final IStringLocalizer fStringLocalizer;

	public TrackedAlertAction(AAlertActionDescriptor descriptor, IModuleFeedbackChannel feedback, IStringLocalizer stringLocalizer)
	{
		fDescriptor = descriptor;
		fFeedback = feedback;
		fStringLocalizer = stringLocalizer;
	}

	public AAlertActionDescriptor getESEDescriptor()
	{
		return fDescriptor;
	}

	public String getName()
	{
		return fDescriptor.getName();
	}

	public IModuleFeedbackChannel getModuleFeedback()
	{
		return fFeedback;
	}

	public IStringLocalizer getStringLocalizer()
	{
		return fStringLocalizer;
	}
}
