/*
 * Wraps another XMLStreamWriter and forwards every call to it. Only the strings that become
 * character data are filtered: text, attribute values, comments and CDATA pass through escape.
 * Names, namespaces, processing instructions, the DTD and entity references go through unchanged.
 * escape scans the string once and copies lazily: it returns the input itself until it meets a
 * character to drop, then builds a new string from that point.
 */
package com.dorratra.introscope.util.transactiontrace;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * An XMLStreamWriter that writes through another one, leaving out of text and attribute values the
 * characters that XML 1.0 cannot hold (control characters other than tab, line feed and carriage
 * return, lone surrogates, U+FFFE and U+FFFF), which trace data taken from applications may contain.
 */
public class EscapingXMLStreamWriter implements XMLStreamWriter
{
	/**
	 * All output goes to this writer; this class adds no buffering or state of its own, so flush
	 * and close act on it directly.
	 */
	private final XMLStreamWriter fWriter;

	public EscapingXMLStreamWriter(XMLStreamWriter writer)
	{
		fWriter = writer;
	}

	/**
	 * @return the text without the characters XML 1.0 cannot hold
	 */
	static String escape(String text)
	{
		// A null argument reaches the wrapped writer unchanged, so that writer decides how null is
		// handled.
		if (text == null)
		{
			return null;
		}
		// Stays null while every character so far is legal, so input with nothing to drop is
		// returned as the same String, uncopied.
		StringBuilder result = null;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			boolean legal;
			// A high surrogate is legal only with a low surrogate right after it. The pair forms
			// one supplementary character, so both chars are kept or copied together and i skips
			// past the second.
			if (Character.isHighSurrogate(c))
			{
				legal = i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1));
				if (legal)
				{
					if (result != null)
					{
						result.append(c).append(text.charAt(i + 1));
					}
					i++;
					continue;
				}
			}
			else
			{
				legal = c == '\t' || c == '\n' || c == '\r' || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD);
			}
			if (!legal && result == null)
			{
				result = new StringBuilder(text.length()).append(text, 0, i);
			}
			else if (legal && result != null)
			{
				// Once copying has begun, legal characters are appended; an illegal one matches
				// neither branch and is skipped.
				result.append(c);
			}
		}
		return result == null ? text : result.toString();
	}

	public void writeStartElement(String localName) throws XMLStreamException
	{
		fWriter.writeStartElement(localName);
	}

	public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException
	{
		fWriter.writeStartElement(namespaceURI, localName);
	}

	public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException
	{
		fWriter.writeStartElement(prefix, localName, namespaceURI);
	}

	public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException
	{
		fWriter.writeEmptyElement(namespaceURI, localName);
	}

	public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException
	{
		fWriter.writeEmptyElement(prefix, localName, namespaceURI);
	}

	public void writeEmptyElement(String localName) throws XMLStreamException
	{
		fWriter.writeEmptyElement(localName);
	}

	public void writeEndElement() throws XMLStreamException
	{
		fWriter.writeEndElement();
	}

	public void writeEndDocument() throws XMLStreamException
	{
		fWriter.writeEndDocument();
	}

	public void close() throws XMLStreamException
	{
		fWriter.close();
	}

	public void flush() throws XMLStreamException
	{
		fWriter.flush();
	}

	public void writeAttribute(String localName, String value) throws XMLStreamException
	{
		fWriter.writeAttribute(localName, escape(value));
	}

	public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException
	{
		fWriter.writeAttribute(prefix, namespaceURI, localName, escape(value));
	}

	public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException
	{
		fWriter.writeAttribute(namespaceURI, localName, escape(value));
	}

	public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException
	{
		fWriter.writeNamespace(prefix, namespaceURI);
	}

	public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException
	{
		fWriter.writeDefaultNamespace(namespaceURI);
	}

	public void writeComment(String data) throws XMLStreamException
	{
		// Comments and CDATA are filtered as well, because XML forbids the same characters inside
		// them.
		fWriter.writeComment(escape(data));
	}

	public void writeProcessingInstruction(String target) throws XMLStreamException
	{
		fWriter.writeProcessingInstruction(target);
	}

	public void writeProcessingInstruction(String target, String data) throws XMLStreamException
	{
		fWriter.writeProcessingInstruction(target, data);
	}

	public void writeCData(String data) throws XMLStreamException
	{
		fWriter.writeCData(escape(data));
	}

	public void writeDTD(String dtd) throws XMLStreamException
	{
		fWriter.writeDTD(dtd);
	}

	public void writeEntityRef(String name) throws XMLStreamException
	{
		fWriter.writeEntityRef(name);
	}

	public void writeStartDocument() throws XMLStreamException
	{
		fWriter.writeStartDocument();
	}

	public void writeStartDocument(String version) throws XMLStreamException
	{
		fWriter.writeStartDocument(version);
	}

	public void writeStartDocument(String encoding, String version) throws XMLStreamException
	{
		fWriter.writeStartDocument(encoding, version);
	}

	public void writeCharacters(String text) throws XMLStreamException
	{
		fWriter.writeCharacters(escape(text));
	}

	public void writeCharacters(char[] text, int start, int len) throws XMLStreamException
	{
		// Goes through the String overload so both forms filter alike; a start or len outside the
		// array makes the String constructor throw IndexOutOfBoundsException before anything is
		// written.
		writeCharacters(new String(text, start, len));
	}

	public String getPrefix(String uri) throws XMLStreamException
	{
		return fWriter.getPrefix(uri);
	}

	public void setPrefix(String prefix, String uri) throws XMLStreamException
	{
		fWriter.setPrefix(prefix, uri);
	}

	public void setDefaultNamespace(String uri) throws XMLStreamException
	{
		fWriter.setDefaultNamespace(uri);
	}

	public void setNamespaceContext(NamespaceContext context) throws XMLStreamException
	{
		fWriter.setNamespaceContext(context);
	}

	public NamespaceContext getNamespaceContext()
	{
		return fWriter.getNamespaceContext();
	}

	public Object getProperty(String name) throws IllegalArgumentException
	{
		return fWriter.getProperty(name);
	}
}
