/*
 * Read-only view of a collector's IP, host name and port.
 */
package com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces;

public interface ICollectorModel {
	public String getIPAddress();
	public String getHostName();
	public int getPortNumber();
}
