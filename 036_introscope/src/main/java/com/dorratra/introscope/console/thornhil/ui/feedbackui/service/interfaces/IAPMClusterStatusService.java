/*
 * Service that takes a callback when asked for the cluster configuration.
 */
package com.dorratra.introscope.console.thornhil.ui.feedbackui.service.interfaces;

public interface IAPMClusterStatusService {
	public void getClusterConfiguration(IAPMClusterStatusNotification clusterNotification);
}
