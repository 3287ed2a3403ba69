package com.dorratra.introscope.spec.server.beans.action;

/**
 * Used to report the server side knowledge about what a "live" execution 
 * of an alert would do in the SMTP AlertAction case.
 * 
 */
public class SmtpAlertActionServiceResponse extends BaseAlertActionServiceResponse {
	private static final long serialVersionUID = 1L;

	private String fRecipient;
	private String fPreviewSubject;
	private String fPreviewBody;

	public SmtpAlertActionServiceResponse() {
		// empty
	}

	/**
	 * Note the order: msg goes to the base message, and body comes before subject.
	 */
	public SmtpAlertActionServiceResponse(ResponseStatus result, String recipient, 
										   String msg, String body, String subject) {
		super(result, msg);

		fRecipient = recipient;
		fPreviewBody = body;
		fPreviewSubject = subject;
	}

	public void setRecipient(String name) {
		fRecipient = name;
	}

	public void setPreviewBody(String body) {
		fPreviewBody = body;
	}

	/**
	 * This is the only setter for the value that getPreviewSubject returns.
	 */
	public void setPrevewSubject(String subject) {
		fPreviewSubject = subject;
	}

	public String getRecipient() {
		return fRecipient;
	}

	public String getPreviewSubject() {
		return fPreviewSubject;
	}

	public String getPreviewBody() {
		return fPreviewBody;
	}

}
