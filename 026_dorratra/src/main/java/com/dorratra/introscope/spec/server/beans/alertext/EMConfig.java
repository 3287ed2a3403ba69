/*
 * Mutable holder for an Enterprise Manager's host name, IP address, launch time and web server
 * port. It is the argument of the IEMLifecycleConsumer callbacks and the return type of
 * getEMConfig. Unlike the snapshot classes, it does not implement Serializable.
 */
package com.dorratra.introscope.spec.server.beans.alertext;

/**
 * Holds the Enterprise Manager host, address, launch time and web server port.
 */
public class EMConfig {
	private String emIpAddress;
	private String emHostName;
	private long emLaunchTime;
	private int emWebServerPort;
	
	public EMConfig() {
		
	}

	/**
	 * The argument order puts the host name before the IP address, which is the reverse of the
	 * field declarations.
	 */
	public EMConfig(String emHostName, String emIpAddress, long emLaunchTime, int emWebServerPort) {
		this.emHostName = emHostName;
		this.emIpAddress = emIpAddress;
		this.emLaunchTime = emLaunchTime;
		this.emWebServerPort = emWebServerPort;
	}


	public String getEmHostName() {
		return emHostName;
	}

	public void setEmHostName(String emHostName) {
		this.emHostName = emHostName;
	}

	public String getEmIpAddress() {
		return emIpAddress;
	}

	public void setEmIpAddress(String emIpAddress) {
		this.emIpAddress = emIpAddress;
	}

	public long getEmLaunchTime() {
		return emLaunchTime;
	}

	public void setEmLaunchTime(long emLaunchTime) {
		this.emLaunchTime = emLaunchTime;
	}

	public int getEmWebServerPort() {
		return emWebServerPort;
	}

	public void setEmWebServerPort(int emWebServerPort) {
		this.emWebServerPort = emWebServerPort;
	}
}
