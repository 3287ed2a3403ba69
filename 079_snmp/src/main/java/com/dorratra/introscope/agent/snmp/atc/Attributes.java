package com.dorratra.introscope.agent.snmp.atc;

import java.util.HashMap;
import java.util.Map;

/**
 * Mutable attribute bag. The getter returns the live map, so callers fill it in place.
 */
public class Attributes {

	// NOTE: mapped values can be Long, String, Integer, Double or
	// Object[]
	private Map <String,Object> attributeMap;
	
	public Attributes() {
		this.attributeMap = new HashMap<String,Object>();
	}
	
	public Map <String,Object> getAttributeMap() {
		return this.attributeMap;
	}

}
