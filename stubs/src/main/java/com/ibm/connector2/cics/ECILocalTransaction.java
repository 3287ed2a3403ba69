/*
 * Stand-in for the CICS resource adapter's local transaction: a unit of work of the ECI requests
 * its connection flows between begin and commit or rollback.
 */
package com.ibm.connector2.cics;

import com.ibm.ctg.client.ECIRequest;

import javax.resource.ResourceException;
import javax.resource.cci.LocalTransaction;

public class ECILocalTransaction implements LocalTransaction {

	private final ECIConnection connection;

	ECILocalTransaction(ECIConnection connection) {
		this.connection = connection;
	}

	public void begin() throws ResourceException {
		connection.begin();
	}

	public void commit() throws ResourceException {
		connection.end(ECIRequest.ECI_COMMIT);
	}

	public void rollback() throws ResourceException {
		connection.end(ECIRequest.ECI_BACKOUT);
	}
}
