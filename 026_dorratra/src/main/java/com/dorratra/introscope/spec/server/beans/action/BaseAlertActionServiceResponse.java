/*
 * Holds a status and a reply message for an alert action test or preview. It is serializable and
 * mutable through setters, and SmtpAlertActionServiceResponse extends it with preview fields.
 */
package com.dorratra.introscope.spec.server.beans.action;

/**
 * Base bean package for holding general alert action response data.
 */
public class BaseAlertActionServiceResponse implements IAlertActionServiceResponse {
	private static final long serialVersionUID = 1L;

	/**
	 * A response built by the no-argument constructor reports StatusUnknown until setStatus is
	 * called.
	 */
	private ResponseStatus fTestStatus = ResponseStatus.StatusUnknown;
	private String fReplyMessage;

	public BaseAlertActionServiceResponse() {
		// empty
	}

	public BaseAlertActionServiceResponse(ResponseStatus testStatus, String msg) {
		fTestStatus = testStatus;
		fReplyMessage = msg;
	}

	public void setStatus(ResponseStatus testStatus) {
		fTestStatus = testStatus;
	}

	public ResponseStatus getStatus() {
		return fTestStatus;
	}

	public void setMessage(String msg) {
		fReplyMessage = msg;
	}

	public String getMessage() {
		return fReplyMessage;
	}

}
