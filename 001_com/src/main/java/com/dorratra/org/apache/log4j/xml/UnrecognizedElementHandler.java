package com.dorratra.org.apache.log4j.xml;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Callback for handling configuration elements not recognized by
 * DOMConfigurator.<br>
 *
 * The handler should return false if the element is still not recognized.
 *
 */
public interface UnrecognizedElementHandler {
	   /**
	    * Return true only if the element was handled. Any exception propagates to the
	    * configurator.
	    */
	   boolean parseUnrecognizedElement(Element element, Properties props) throws Exception;
}
