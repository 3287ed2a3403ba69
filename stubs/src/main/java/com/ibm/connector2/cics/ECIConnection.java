/*
 * Stand-in for a connection of the CICS resource adapter: its interactions flow ECI requests to
 * one CICS server through its own com.ibm.ctg.client.JavaGateway. Inside a local transaction the
 * requests are extended into one unit of work, which the transaction's commit or rollback ends.
 */
package com.ibm.connector2.cics;

import com.ibm.ctg.client.ECIRequest;
import com.ibm.ctg.client.JavaGateway;

import java.io.IOException;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;

public class ECIConnection implements Connection {

	private final JavaGateway gateway;
	private final String serverName;
	private final String applid;
	private boolean closed;
	private boolean inTransaction;
	private int luwToken;

	ECIConnection(JavaGateway gateway, String serverName, String applid) {
		this.gateway = gateway;
		this.serverName = serverName;
		this.applid = applid;
	}

	public Interaction createInteraction() throws ResourceException {
		checkOpen();
		return new ECIInteraction(this);
	}

	public LocalTransaction getLocalTransaction() throws ResourceException {
		checkOpen();
		return new ECILocalTransaction(this);
	}

	public ConnectionMetaData getMetaData() throws ResourceException {
		throw new NotSupportedException("No connection meta data");
	}

	public ResultSetInfo getResultSetInfo() throws ResourceException {
		throw new NotSupportedException("CICS programs return no result sets");
	}

	public void close() throws ResourceException {
		if (closed) {
			return;
		}
		closed = true;
		try {
			gateway.close();
		} catch (IOException e) {
			throw new ResourceException("Cannot close the gateway: " + e.getMessage(), e);
		}
	}

	/**
	 * Runs a program with the given COMMAREA, as part of the unit of work when a local
	 * transaction is open.
	 */
	ECIRequest call(String program, String transaction, byte[] commarea, int outboundLength) throws ResourceException {
		checkOpen();
		ECIRequest request = new ECIRequest(serverName, null, null, program, commarea,
				inTransaction ? ECIRequest.ECI_EXTENDED : ECIRequest.ECI_NO_EXTEND, luwToken);
		request.Transid = transaction;
		if (outboundLength < commarea.length) {
			request.setCommareaOutboundLength(outboundLength);
		}
		flow(request);
		if (inTransaction) {
			luwToken = request.Luw_Token;
		}
		return request;
	}

	void begin() throws ResourceException {
		checkOpen();
		if (inTransaction) {
			throw new ResourceException("A local transaction is already open on this connection");
		}
		inTransaction = true;
		luwToken = 0;
	}

	/**
	 * Ends the open transaction with ECIRequest.ECI_COMMIT or ECIRequest.ECI_BACKOUT; a
	 * transaction that called nothing has no unit of work to end.
	 */
	void end(int extendMode) throws ResourceException {
		checkOpen();
		if (!inTransaction) {
			throw new ResourceException("No local transaction is open on this connection");
		}
		inTransaction = false;
		if (luwToken != 0) {
			int token = luwToken;
			luwToken = 0;
			flow(new ECIRequest(serverName, null, null, null, null, extendMode, token));
		}
	}

	private void flow(ECIRequest request) throws ResourceException {
		try {
			gateway.flow(request);
		} catch (IOException e) {
			throw new ResourceException("The ECI request failed: " + e.getMessage(), e);
		}
	}

	private void checkOpen() throws ResourceException {
		if (closed) {
			throw new ResourceException("The connection is closed");
		}
	}
}
