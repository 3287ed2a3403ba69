/*
 * Builds validating DOM parsers whose external entities are mapped through an EntityResolver, by
 * default the shared EquivResolver, and walks an element's child elements with a read-ahead
 * iterator that skips text, comments and other nodes.
 */
package org.quadevex.jxutil.xml;

import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.quadevex.jxutil.Util;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;

/**
 * DOM parsing and traversal utilities.
 */
public final class XMLUtil
{
  private XMLUtil() { }

  /**
   * Get a DocumentBuilder that resolves external entities
   * through the system EquivResolver.
   */
  public static DocumentBuilder getDocBuilder() throws ParserConfigurationException {
    return getDocBuilder(EquivResolver.getSystemInstance());
  }

  /**
   * Get validating document builder that uses es to resolve
   * external entity sources.
   **/
  public static DocumentBuilder getDocBuilder(EntityResolver es) throws ParserConfigurationException {
    final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    docFactory.setValidating(true);
    final DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
    // With validation on, the parser asks this resolver for the DTD named by each document's
    // system id.
    docBuilder.setEntityResolver(es);
    return docBuilder;
  }

  /**
   * Iterator over the child elements, skipping Text and Comment nodes.
   **/
  public static Iterator elementsIterator(Element elem)
  {
    final NodeList nodes = elem.getChildNodes();
    final int      length = nodes.getLength();

    // A childless element gets the shared empty iterator without building a new one.
    if(0 == length) return Util.EMPTY_ITERATOR;
    else {
      // next holds the element to hand out; each next() returns it and scans forward from idx for
      // the following one. Priming once below fills next: for children [text, A, comment, B] it
      // sets next to A, then B, then null.
      final Iterator iter = new Iterator() {
	int idx = 0;
	Element next;

	public boolean hasNext() {
	  return null != next;
	}

	public Object next() {
	  final Element retval = next;
	  Node item = null;
	  while(idx < length) {
	    item = nodes.item(idx++);
	    if(item instanceof Element) {
	      break;
	    } else if(item instanceof Text) {
	      final String data = ((Text)item).getData().trim();
	      if(data.length() > 0) {
		System.out.println("Ignored Text:" + data);
	      }
	    } else if(item instanceof Comment) {
	      ; // noop
	    } else {
	      System.out.println("Ignored " + item.getClass() + "=" + item);
	    }
	    // Cleared so that ending on a non-element leaves next null, which makes hasNext false.
	    item = null;
	  }
	  next = (Element)item;
          return retval;
	}

	public void remove() {
	  throw new UnsupportedOperationException();
	}
      };

      // advance to the first element
      iter.next();
      
      return iter;
    }
  }

}
