package com.dorratra.introscope.server.enterprise.entity.alert;

import com.dorratra.introscope.server.beans.alert.IAlertSnapshot;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * An alert whose state change triggers alert actions, as the server hands it to them: the alert's
 * snapshot, when it triggered, its messages and the Enterprise Manager that evaluated it.
 */
public interface ITriggeredAlertInfo extends IAlertSnapshot
{
	/**
	 * @return when the alert triggered, in milliseconds since the epoch
	 */
	public long getAlertTriggeredTime();

	public ILocalizableMessage getShortAlertMessage();

	public ILocalizableMessage getLongAlertMessage();

	public String getEMHost();

	public String getEMIPAddress();

	public String getEMName();
}
