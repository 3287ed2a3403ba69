package com.dorratra.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Helpers to read and write simple values as XML elements.
 */
public class XMLAssistant
{
	/**
	 * Parses an XML document read as UTF-8.
	 *
	 * @param validating whether the document is validated against its DTD
	 * @param resolver resolves the entities (DTDs) the document names
	 */
	public static Document parseDocument(InputStream in, boolean validating, EntityResolver resolver)
			throws IOException, SAXException, ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(validating);
		DocumentBuilder builder = factory.newDocumentBuilder();
		if (resolver != null)
		{
			builder.setEntityResolver(resolver);
		}
		InputSource source = new InputSource(in);
		source.setEncoding("UTF-8");
		return builder.parse(source);
	}

	/**
	 * @return an element named elementName whose text is the value
	 */
	public static Element createDOMElementForString(Document doc, String elementName, String stringValue)
	{
		Element element = doc.createElement(elementName);
		element.appendChild(doc.createTextNode(stringValue));
		return element;
	}

	public static Element createDOMElementForInteger(Document doc, String elementName, int value)
	{
		return createDOMElementForString(doc, elementName, Integer.toString(value));
	}

	public static Element createDOMElementForLong(Document doc, String elementName, long value)
	{
		return createDOMElementForString(doc, elementName, Long.toString(value));
	}

	/**
	 * @throws BadlyFormedXMLException if the element has another name or its text is no integer
	 */
	public static int parseDOMElementAsInteger(Element element, String expectedName) throws BadlyFormedXMLException
	{
		String text = getText(element, expectedName);
		try
		{
			return Integer.parseInt(text);
		}
		catch (NumberFormatException e)
		{
			throw new BadlyFormedXMLException("<" + expectedName + "> holds no integer: " + text, e);
		}
	}

	/**
	 * @throws BadlyFormedXMLException if the element has another name or its text is no long
	 */
	public static long parseDOMElementAsLong(Element element, String expectedName) throws BadlyFormedXMLException
	{
		String text = getText(element, expectedName);
		try
		{
			return Long.parseLong(text);
		}
		catch (NumberFormatException e)
		{
			throw new BadlyFormedXMLException("<" + expectedName + "> holds no long: " + text, e);
		}
	}

	/**
	 * @return the attribute in the default locale's language (the attribute named
	 *         <code>name_language</code>, such as <code>Title_de</code>) if the element has it, else the
	 *         attribute itself; "" if the element has neither
	 */
	public static String getLocalizedString(Element element, String attributeName)
	{
		String localizedName = attributeName + "_" + Locale.getDefault().getLanguage();
		if (element.hasAttribute(localizedName))
		{
			return element.getAttribute(localizedName);
		}
		return element.getAttribute(attributeName);
	}

	/**
	 * @param tagName the name of the children wanted, or "*" for all
	 * @return the element's child elements (not deeper descendents) of that name, in document order
	 */
	public static List getDirectDescendentElementsByTagName(Element element, String tagName)
	{
		List elements = new ArrayList();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && ("*".equals(tagName) || tagName.equals(((Element) child).getTagName())))
			{
				elements.add(child);
			}
		}
		return elements;
	}

	private static String getText(Element element, String expectedName) throws BadlyFormedXMLException
	{
		XMLQualifier.qualifyName(element, expectedName);
		return element.getTextContent().trim();
	}
}
