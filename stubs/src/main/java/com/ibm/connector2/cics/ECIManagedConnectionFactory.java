/*
 * Stand-in for the CICS resource adapter's managed connection factory
 * (com.ibm.connector2.cics.ECIManagedConnectionFactory), as an application uses it outside an
 * application server: configured with the gateway's URL and port, the CICS server and the
 * APPLID, it makes the connection factory whose connections flow ECI requests through a
 * com.ibm.ctg.client.JavaGateway.
 */
package com.ibm.connector2.cics;

public class ECIManagedConnectionFactory {

	private String connectionURL;
	private String serverName;
	private String portNumber;
	private String applid;

	public void setConnectionURL(String connectionURL) {
		this.connectionURL = connectionURL;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setPortNumber(String portNumber) {
		this.portNumber = portNumber;
	}

	public void setApplid(String applid) {
		this.applid = applid;
	}

	/**
	 * @return a javax.resource.cci.ConnectionFactory with the settings made so far
	 */
	public Object createConnectionFactory() {
		return new ECIConnectionFactory(connectionURL, portNumber, serverName, applid);
	}
}
