package com.dorratra.introscope.agent.snmp.atc;

/**
 * An interface's IP address and the host name it resolves to, written into the graph as the
 * interface's "inet" attribute.
 */
public class InetAddr {

	private String addr;
	private String host;

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}
}
