package com.dorratra.util.xml;

import java.util.NoSuchElementException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Walks the child elements of an element in document order, skipping text, comments and other
 * nodes.
 */
public class NodeListElementIterator
{
	private final NodeList fChildren;

	private int fNextIndex;

	public NodeListElementIterator(Element parent)
	{
		fChildren = parent.getChildNodes();
		skipToElement();
	}

	public boolean hasMoreElements()
	{
		return fNextIndex < fChildren.getLength();
	}

	/**
	 * @throws NoSuchElementException if no child element is left
	 */
	public Element nextXMLElement()
	{
		if (!hasMoreElements())
		{
			throw new NoSuchElementException("No more child elements");
		}
		Element element = (Element) fChildren.item(fNextIndex++);
		skipToElement();
		return element;
	}

	private void skipToElement()
	{
		while (fNextIndex < fChildren.getLength() && fChildren.item(fNextIndex).getNodeType() != Node.ELEMENT_NODE)
		{
			fNextIndex++;
		}
	}
}
