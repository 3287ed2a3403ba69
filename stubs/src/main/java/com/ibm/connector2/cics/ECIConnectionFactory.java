/*
 * Stand-in for the CICS resource adapter's connection factory: each connection opens its own
 * com.ibm.ctg.client.JavaGateway to the configured gateway and calls the configured CICS server.
 */
package com.ibm.connector2.cics;

import com.ibm.ctg.client.JavaGateway;

import java.io.IOException;

import javax.naming.Reference;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;

public class ECIConnectionFactory implements ConnectionFactory {

	private static final long serialVersionUID = 1L;

	private final String connectionURL;
	private final String portNumber;
	private final String serverName;
	private final String applid;
	private Reference reference;

	ECIConnectionFactory(String connectionURL, String portNumber, String serverName, String applid) {
		this.connectionURL = connectionURL;
		this.portNumber = portNumber;
		this.serverName = serverName;
		this.applid = applid;
	}

	public Connection getConnection() throws ResourceException {
		int port;
		try {
			port = portNumber == null ? 0 : Integer.parseInt(portNumber.trim());
		} catch (NumberFormatException e) {
			throw new ResourceException("Bad port number " + portNumber);
		}
		try {
			return new ECIConnection(new JavaGateway(connectionURL, port, null, null), serverName, applid);
		} catch (IOException e) {
			throw new ResourceException("Cannot open the gateway: " + e.getMessage(), e);
		}
	}

	/**
	 * In this stub every ConnectionSpec is refused, unlike the CICS resource adapter, whose
	 * connection factory accepts an ECIConnectionSpec carrying a user name and password.
	 */
	public Connection getConnection(ConnectionSpec properties) throws ResourceException {
		throw new NotSupportedException("Connection specs are not supported; use getConnection()");
	}

	public RecordFactory getRecordFactory() throws ResourceException {
		throw new NotSupportedException("No record factory; records are the application's own Streamable records");
	}

	public ResourceAdapterMetaData getMetaData() throws ResourceException {
		throw new NotSupportedException("No resource adapter meta data");
	}

	public void setReference(Reference reference) {
		this.reference = reference;
	}

	public Reference getReference() {
		return reference;
	}
}
