/*
 * Stand-in for an interaction of the CICS resource adapter: executing an ECIInteractionSpec
 * writes the input record (a javax.resource.cci.Streamable) into a COMMAREA, calls the program
 * through the connection and reads the reply into the output record.
 */
package com.ibm.connector2.cics;

import com.ibm.ctg.client.ECIRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;
import javax.resource.cci.Streamable;

/**
 * Runs a SYNC_SEND_RECEIVE call: streams the input record into a COMMAREA sized to the larger of
 * the spec's length and the data, sends the data's length through the connection, and streams the
 * reply into the output record, cut to the spec's reply length when that is positive.
 */
public class ECIInteraction implements Interaction {

	private final ECIConnection connection;
	private boolean closed;

	ECIInteraction(ECIConnection connection) {
		this.connection = connection;
	}

	public void close() throws ResourceException {
		closed = true;
	}

	public Connection getConnection() {
		return connection;
	}

	public boolean execute(InteractionSpec spec, Record input, Record output) throws ResourceException {
		if (closed) {
			throw new ResourceException("The interaction is closed");
		}
		if (!(spec instanceof ECIInteractionSpec)) {
			throw new ResourceException("An ECIInteractionSpec is needed");
		}
		ECIInteractionSpec eciSpec = (ECIInteractionSpec) spec;
		if (eciSpec.getInteractionVerb() != InteractionSpec.SYNC_SEND_RECEIVE) {
			throw new NotSupportedException("Only SYNC_SEND_RECEIVE interactions are supported");
		}
		if (!(input instanceof Streamable) || !(output instanceof Streamable)) {
			throw new ResourceException("The records must be javax.resource.cci.Streamable");
		}
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			((Streamable) input).write(data);
			byte[] bytes = data.toByteArray();
			byte[] commarea = new byte[Math.max(eciSpec.getCommareaLength(), bytes.length)];
			System.arraycopy(bytes, 0, commarea, 0, bytes.length);

			ECIRequest request = connection.call(eciSpec.getFunctionName(), eciSpec.getTranName(), commarea, bytes.length);

			int replyLength = Math.min(request.Commarea_Length, request.Commarea.length);
			if (eciSpec.getReplyLength() > 0) {
				replyLength = Math.min(eciSpec.getReplyLength(), replyLength);
			}
			((Streamable) output).read(new ByteArrayInputStream(request.Commarea, 0, replyLength));
			return true;
		} catch (IOException e) {
			throw new ResourceException("Cannot move the record data: " + e.getMessage(), e);
		}
	}

	public Record execute(InteractionSpec spec, Record input) throws ResourceException {
		throw new NotSupportedException("No record factory for output records; use execute(spec, input, output)");
	}

	public ResourceWarning getWarnings() throws ResourceException {
		return null;
	}

	public void clearWarnings() throws ResourceException {
	}
}
