/*
 * Stores parsed DOM elements under string keys so documents can look elements up by id. Two-part
 * keys are joined with a dot, so ("a","b") and the single key "a.b" reach the same entry.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class GlobalXMLElementMap {
	Map elementMap;
	
	public GlobalXMLElementMap() {
		super();
		elementMap = new HashMap();
	}
	
	public void addElement(String xpathId, String databinding, Element element) {
		elementMap.put(xpathId+"."+databinding, element);
	}
	
	public void addElement(String xpathId, Element element) {
		elementMap.put(xpathId, element);
	}

	public Element getElement(String xpathId) {
		return (Element)elementMap.get(xpathId);
	}
	
	public Element getElement(String xpathId, String databinding) {
		return (Element)elementMap.get(xpathId+"."+databinding);
	}
	
	public void clear(){
		elementMap.clear();
	}
}
