package com.dorratra.introscope.spec.server.xml;

import com.dorratra.introscope.spec.server.XMLException;
import com.dorratra.util.xml.BadlyFormedXMLException;
import com.dorratra.util.xml.XMLQualifier;

import org.w3c.dom.Element;

/**
 * Wraps XMLQualifier checks so that callers only have to handle XMLException.
 */
public class ESEXMLQualifier {
	
	// Tests the name of the element (node) against the qualification value. Throws an 
	// exception if they aren't the same.
	public static void qualifyName(Element elementToQualify, String expectedName)
			throws XMLException {
		try {
			XMLQualifier.qualifyName(elementToQualify, expectedName);
		} catch (BadlyFormedXMLException b) {
			// Only the message is carried over. The BadlyFormedXMLException itself is not attached
			// as a cause.
			throw new XMLException(b.getMessage());
		}
	}

	// Tests if the String name  is the same as the String qualification.
	// If they aren't the same an exception is thrown
	public static void qualifyName(String actualName, String expectedName)
	throws XMLException
	{
		try {
			XMLQualifier.qualifyName(actualName, expectedName);
		} catch (BadlyFormedXMLException b) {
			throw new XMLException(b.getMessage());
		}

	}
	
	// This method will throw a XMLException if the Attribute on the Element does not
	// match the expected value.
	public static void qualifyAttributeContents(Element elementToQualify, String whichAttribute, String expectedValue)
	throws XMLException
	{
		try {
			XMLQualifier.qualifyAttributeContents(elementToQualify, whichAttribute, expectedValue);
		} catch (BadlyFormedXMLException b) {
			throw new XMLException(b.getMessage());
		}
	}

}
