package com.dorratra.apm.catalyst.common;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * The callback through which the catalyst service sends a subscription's notifications, known to the
 * service by its notification id.
 */
public class CatalystNotification extends Callback<ICatalystNotification>
{
	private static final long serialVersionUID = 1L;

	private String fNotificationId;

	/**
	 * Used for de-serialization.
	 */
	public CatalystNotification()
	{
	}

	public CatalystNotification(PostOffice postOffice, ICatalystNotification handler)
	{
		super(postOffice, ICatalystNotification.class, handler);
	}

	public String getNotificationId()
	{
		return fNotificationId;
	}

	public void setNotificationId(String notificationId)
	{
		fNotificationId = notificationId;
	}
}
