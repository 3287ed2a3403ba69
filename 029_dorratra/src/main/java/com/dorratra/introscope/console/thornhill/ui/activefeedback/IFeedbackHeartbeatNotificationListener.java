package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.apm.monitor.SystemHealthStatus;

/**
 * Interface implemented by listeners using the heartbeat service. 
 */
public interface IFeedbackHeartbeatNotificationListener {

	/**
	 * This runs under the service's listener lock, and it receives an empty status when muting
	 * starts.
	 */
	void updateSystemStatus(SystemHealthStatus status);
}
