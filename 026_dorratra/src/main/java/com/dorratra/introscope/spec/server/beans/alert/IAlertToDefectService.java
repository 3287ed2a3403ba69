/*
 * Message-service contract that takes an array of alert snapshots to process into defects and
 * returns a boolean result.
 */
package com.dorratra.introscope.spec.server.beans.alert;

import com.dorratra.introscope.server.beans.alert.IAlertSnapshot;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

public interface IAlertToDefectService extends IMessageService {
	
	public boolean processAlertsToDefects(IAlertSnapshot[] alerts) throws ConnectionException;

}
