/*
 * Carries a problem found in a type viewer document as two texts: the exception message, which
 * goes to the log, and a separate display message for the user, plus, optionally, the offending
 * DOM element and an underlying cause.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven;

import org.w3c.dom.Element;

public class BadDocumentException extends Exception {
	private static final long serialVersionUID = -5583896112122959453L;
	/**
	 * Stays null when the two-argument constructor is used, so callers test it before use.
	 */
	private Element fBadElement;
	private String fDisplayMessage;
	public BadDocumentException(String logReason, String displayReason) {
		super(logReason);
		fDisplayMessage = displayReason;
	}
	public BadDocumentException(String logReason, String displayReason, Element badElement) {
		super(logReason);
		fDisplayMessage = displayReason;
		fBadElement = badElement;
	}
	public BadDocumentException(String logReason, String displayReason, Element badElement, Exception ex) {
		super(logReason, ex);
		fDisplayMessage = displayReason;
		fBadElement = badElement;
	}
	
	public Element getBadElement() {
		return fBadElement;
	}
	public String getDisplayMessage() {
		return fDisplayMessage;
	}
}
