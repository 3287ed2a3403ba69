package com.dorratra.imagebroker;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * The one image broker that the parts of an application share.
 */
public class CommonImageBroker
{
	private static ImageBroker sImageBroker;

	private CommonImageBroker()
	{
	}

	/**
	 * @return the shared broker, made on the first call with the feedback channel given then
	 */
	public static synchronized ImageBroker getImageBroker(IModuleFeedbackChannel feedback)
	{
		if (sImageBroker == null)
		{
			sImageBroker = new ImageBroker(feedback);
		}
		return sImageBroker;
	}
}
