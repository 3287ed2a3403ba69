package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.apm.monitor.SystemHealthStatus;

/**
 * This interface defines the methods needed for a system status 
 * notification service. 
 */
public interface IFeedbackHeartbeatNotificationService {

	/**
	 * set up callback
	 */
	void initialize();
	
	/**
	 * Add a listener to the list of listeners. Once registered, 
	 * the listener is immediately sent the latest status update, unless notifications are muted
	 * @param listener
	 */
	void addNotificationListener(IFeedbackHeartbeatNotificationListener listener);
	
	/**
	 * remove a listener from the list
	 * @param listener
	 */
	void removeNotificationListener(IFeedbackHeartbeatNotificationListener listener);
	
	/**
	 * notify the listeners of the updated status
	 * @param status
	 */
	void notifyListeners(SystemHealthStatus status);
	
	/**
	 * mute the notifications. While muted, nothing is sent
	 * to the listeners.
	 */
	void muteNotifications();
	
	/**
	 * enable notifications. 
	 * 
	 */
	void enableNotifications();
	
	/**
	 * close the callback and clear the listener list
	 */
	void clear();
	
}
