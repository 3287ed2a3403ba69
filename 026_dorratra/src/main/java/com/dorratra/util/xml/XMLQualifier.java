package com.dorratra.util.xml;

import org.w3c.dom.Element;

/**
 * Checks that XML elements are the ones expected.
 */
public class XMLQualifier
{
	/**
	 * @throws BadlyFormedXMLException if the element has another name
	 */
	public static void qualifyName(Element elementToQualify, String expectedName) throws BadlyFormedXMLException
	{
		qualifyName(elementToQualify.getTagName(), expectedName);
	}

	/**
	 * @throws BadlyFormedXMLException if the names differ
	 */
	public static void qualifyName(String actualName, String expectedName) throws BadlyFormedXMLException
	{
		if (!expectedName.equals(actualName))
		{
			throw new BadlyFormedXMLException("Expected element <" + expectedName + "> but found <" + actualName + ">");
		}
	}

	/**
	 * @throws BadlyFormedXMLException if the element's attribute does not hold the expected value
	 */
	public static void qualifyAttributeContents(Element elementToQualify, String whichAttribute, String expectedValue)
			throws BadlyFormedXMLException
	{
		String value = elementToQualify.getAttribute(whichAttribute);
		if (!expectedValue.equals(value))
		{
			throw new BadlyFormedXMLException("Expected attribute " + whichAttribute + "=\"" + expectedValue + "\" on <"
					+ elementToQualify.getTagName() + "> but found \"" + value + "\"");
		}
	}
}
