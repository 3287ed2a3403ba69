package org.quadevex.jxutil.xml;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.quadevex.jxutil.net.URLEquiv;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Baseline "non-specialized" XMLConfig providing
 * libraries/customized, specialized configuration languages /declaritive
 * factory frameworks something to extend.
 * <p>
 * Implemented to save reinventing foundations for ever newly
 * defined project specific xml definition facies to JavaBeans property
 * classified and therefore declaritively configurable.
 * <p>
 * Supports Properties as well.
 *
 * @todo should merge and syncronize the concepts between the
 * C form/javabeans tag+attribute style.
 */
public abstract class XMLJavaConfig extends XMLConfig
{
  static {
    // @todo get dtd into "config?"
    final URL dtdURL = XMLJavaConfig.class.getResource("javaconfig.dtd");
    // Runs once, when the class is initialised and therefore before any constructor parses. The
    // validating parse then resolves the declared DTD system id to the copy bundled next to this
    // class.
    URLEquiv.getSystemInstance().add("http://jxutil.sourceforge.net/dtds/javaconfig.dtd", dtdURL);
  }

  /**
   * The handler definition for this document class.
   **/
  public final static TreeMap handlerMap = new TreeMap() {{
    // Only "Properties" elements are handled here. Any other tag makes makeObject throw
    // IllegalArgumentException.
    put("Properties", PropertiesHandler.instance);
  }};

  //
  // public - org.quadevex.jxutil.xml.XMLJavaConfig
  //

  public XMLJavaConfig(Document doc)
  {
    super(doc, handlerMap);
  }

  public XMLJavaConfig(File configFile)
    throws ParserConfigurationException,
	   SAXException,
	   IOException
  {
    super(configFile, handlerMap);
  }

  public XMLJavaConfig(URL configURL)
    throws ParserConfigurationException,
	   SAXException,
	   IOException
  {
    super(configURL, handlerMap);
  }

  //
  // types - org.quadevex.jxutil.xml.XMLJavaConfig
  //

  /**
   * PropertiesHandler
   */
  public static final class PropertiesHandler extends ElementHandler
  {
    public static final PropertiesHandler instance = new PropertiesHandler();
    private PropertiesHandler() { }

    public Object getObject(XMLConfig conf, Element elem) {
      final Properties properties = new Properties();
      // Text and comment children are skipped. Each remaining child element is read as one entry.
      for(final Iterator i = XMLUtil.elementsIterator(elem); i.hasNext();) {
	final Element propEl = (Element)i.next();
	// A missing attribute comes back from the DOM as an empty string. A repeated key keeps the
	// last value.
	properties.put(propEl.getAttribute("key"), propEl.getAttribute("value"));
      }
      return properties;
    }
  }

}
