package com.dorratra.util.feedback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class is a basic implementation of IValidationFeedbackChannel. The error and information message are record in separate lists.
 * These messages can be accessed and checked at any moment. In case of error, the cause of this error can be given as argument with
 * a message.
 */
public class DefaultValidationFeedbackChannel implements IValidationFeedbackChannel {

	//////////////////////////////////////////////////
	// Fields
	//////////////////////////////////////////////////

	/** List of logged information messages */
	private List<String> fInfos;

	/** List of logged error messages */
	private List<String> fErrors;

	//////////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////////

	/**
	 * Constructor
	 */
	public DefaultValidationFeedbackChannel() {
		super();

		// Synchronized lists let info and error be called from several threads.
		fInfos = Collections.synchronizedList(new ArrayList<String>());
		fErrors = Collections.synchronizedList(new ArrayList<String>());
	}

	//////////////////////////////////////////////////
	// Methods
	//////////////////////////////////////////////////

	/* (non-Javadoc)
	 * @see com.dorratra.util.feedback.IInfoFeedbackChannel#info(java.lang.String)
	 */
	public void info(String message) {
		fInfos.add(message);
	}

	/* (non-Javadoc)
	 * @see com.dorratra.util.feedback.IInfoFeedbackChannel#hasInfo()
	 */
	public boolean hasInfo() {
		return !fInfos.isEmpty();
	}

	/* (non-Javadoc)
	 * @see com.dorratra.util.feedback.IInfoFeedbackChannel#getInfos()
	 */
	public String[] getInfos() {
		// Returns a copy, so later messages do not appear in an array already handed out.
		return fInfos.toArray(new String[fInfos.size()]);
	}

	/* (non-Javadoc)
	 * @see com.dorratra.util.feedback.IErrorFeedbackChannel#error(java.lang.String)
	 */
	public void error(String message) {
		fErrors.add(message);
	}

	/* (non-Javadoc)
	 * @see com.dorratra.util.feedback.IErrorFeedbackChannel#error(java.lang.String, java.lang.Throwable)
	 */
	public void error(String message, Throwable cause) {
		// cause must be non-null. A cause without a message adds "null"; for example "bad value
		// For input string: x".
		fErrors.add(message + "    " + cause.getMessage());
	}

	/* (non-Javadoc)
	 * @see com.dorratra.util.feedback.IErrorFeedbackChannel#hasError()
	 */
	public boolean hasError() {
		return !fErrors.isEmpty();
	}

	/* (non-Javadoc)
	 * @see com.dorratra.util.feedback.IErrorFeedbackChannel#getErrors()
	 */
	public String[] getErrors() {
		return fErrors.toArray(new String[fErrors.size()]);
	}
}
