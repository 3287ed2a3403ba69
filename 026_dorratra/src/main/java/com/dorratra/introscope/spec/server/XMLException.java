/*
 * ESEException subtype for XML handling failures. It adapts SAX and JAXB exceptions and plain
 * messages into the internal-message, cause and user-message form of ESEException. Constructors
 * without a user message fall back to the "Unknown_Error" key.
 */
package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.LocalizedMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

import javax.xml.bind.JAXBException;

import org.xml.sax.SAXException;

public class XMLException extends ESEException {
	private static final long serialVersionUID = -2596019199228107490L;

	public XMLException() {
		super(new SimpleLocalizableMessage("Unknown_Error"));
	}

	public XMLException(String internalMessage) {
		super(internalMessage,new SimpleLocalizableMessage("Unknown_Error"));
	}
	public XMLException(SAXException s){
		// Reuses the SAX exception's own message as the internal message and keeps the exception
		// as the cause.
		super(s.getMessage(),s, new SimpleLocalizableMessage("Unknown_Error"));
	}

	public XMLException(ILocalizableMessage message) {
		super(message);
	}

	public XMLException(String internalMessage, ILocalizableMessage message) {
		super(internalMessage, message);
	}

	public XMLException(Throwable cause, ILocalizableMessage userMessage) {
		super(cause, userMessage);
	}

	public XMLException(String internalMessage, Throwable cause,
		ILocalizableMessage userMessage)
	{
		super(internalMessage, cause, userMessage);
	}

	/**
	 * The string becomes the user-facing LocalizedMessage rather than an internal message, and the
	 * JAXB exception becomes the cause.
	 */
	public XMLException(JAXBException je,String message) {
		super(je,new LocalizedMessage(message));
	}


}
