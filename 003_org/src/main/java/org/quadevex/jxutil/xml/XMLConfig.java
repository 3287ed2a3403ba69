package org.quadevex.jxutil.xml;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * General framework for property style configuration of java
 * using "mini" declaritive languages and java "reference"
 * based factories.
 * <p>
 * Implemented as an xml document and mapping of xml elements
 * to java "specification" object creation.
 *
 * @todo finish docs and examples.
 */
public abstract class XMLConfig {
  /**
   * Document tree.
   */
  protected final Document doc;

  /**
   * Map of cached objects by Id declared in the XML.
   **/
  protected final TreeMap idCache = new TreeMap();

  /**
   * Element type to handler map.
   */
  private final TreeMap handlerMap;

  /**
   * Construct w/an externally handled document and handlerMap.
   * @param doc The Document backing this config.
   * @param handlerMap The declaritive language.
   **/ 
  protected XMLConfig(Document    doc,
		      TreeMap     handlerMap)
  {
    this.doc = doc;
    this.handlerMap = handlerMap;
  }

  /**
   * Keystone constructor, after a doc parsed from a file.
   **/ 
  protected XMLConfig(DocumentBuilder           builder,
		      File                      configFile,
		      TreeMap                   handlerMap)
    throws ParserConfigurationException,
	   SAXException,
	   IOException
    {
      // Validation and entity resolution follow the configuration of the builder that is passed
      // in.
      this.doc = builder.parse(configFile);
      this.handlerMap = handlerMap;
    }

  /**
   * Construct from a configuration xml document source file.
   * @param configFile Declaritive configuration document.
   * @param handlerMap The definitions of how to map to domain object instances.
   **/ 
  protected XMLConfig(File        configFile,
		      TreeMap     handlerMap)
    throws ParserConfigurationException,
	   SAXException,
	   IOException
    {
      // The default builder validates and resolves entities through the system EquivResolver.
      this(XMLUtil.getDocBuilder(), configFile, handlerMap);
    }
 
  /**
   * @param configURL Declaritive configuration document.
   * @param handlerMap The definitions of how to map to domain object instances.
   **/
  protected XMLConfig(URL         configURL,
		      TreeMap     handlerMap)
    throws ParserConfigurationException,
	   SAXException,
	   IOException
    {
      // Parsing by URL string makes the URL the document's base, so relative system ids resolve
      // against it.
      this.doc = XMLUtil.getDocBuilder().parse(configURL.toString());
      this.handlerMap = handlerMap;
    }

  // mixed
  public Document getDocument() { return doc; }
  /**
   * Builds the object for an element through the handler registered for its tag name. The result
   * is cached under the element's Id so that later references get the same instance.
   */
  public Object makeObject(Element elem) throws Exception
  {
    final String tag = elem.getTagName();
    final String id = elem.getAttribute("Id");
    final ElementHandler handler = (ElementHandler)handlerMap.get(tag);
    if(null ==  handler) {
      throw new IllegalArgumentException("no handler for "+tag+"["+id+"]");
    } else {
      final Object value = handler.getObject(this, elem);
      // Replaces any object cached earlier under the same Id.
      idCache.put(id, value);
      return value;
    }
  }
  public Object getById(String id) throws Exception {
    final Object mapped = idCache.get(id);
    // A null result is never treated as cached, so a handler that returns null is run again on
    // every lookup.
    if(null != mapped) return mapped;
    else {
      // @todo what about multiple lookups?
      final Element elem = doc.getElementById(id);
      return makeObject(elem);
    }    
  }


  /**
   * Indirect reference to an object that was previously created.
   */
  public static final class RefHandler extends ElementHandler
  {
    public static final RefHandler instance = new RefHandler();
    private RefHandler() { }

    public Object getObject(XMLConfig conf, Element elem) throws Exception {
      // Returns the cached instance when there is one. Otherwise it builds the referenced element
      // on first use, so a reference does not depend on document order.
      return conf.getById(elem.getAttribute("refId"));
    }
  }

  /**
   * General config element translater.
   **/
  public static abstract class ElementHandler
  {
    public abstract Object getObject(XMLConfig conf, Element elem) throws Exception;
  }

}
