/*
 * Checked remote exception that carries the MBean name, the attribute names whose fetch failed,
 * and the cause. Only classes in this package can construct it, and the attributes array is
 * returned exactly as stored.
 */
package com.ca.apm.agent.jmxclient.api;

import java.rmi.RemoteException;

import javax.management.ObjectName;

public class AttributeFetchException extends RemoteException {
	private static final long serialVersionUID = 1L;

	private final ObjectName name;
	private final String[] attributes;

	AttributeFetchException(ObjectName name,
			String[] attributes, Throwable cause) {
		super("AttributeFetchException while fetching attributes for bean: "
				+ name, cause);
		this.name = name;
		this.attributes = attributes;
	}

	public ObjectName getName() {
		return name;
	}

	public String[] getAttributes() {
		return attributes;
	}
}
