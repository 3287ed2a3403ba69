package com.ca.agent.extensions.dbmon;

/**
 * An attribute of a monitored database (or of one of its cluster members) read by an attribute
 * query, added to its graph vertex.
 */
public class DBMonAPMAttribute {

	private final String attributeName;
	private final String attributeValue;

	public DBMonAPMAttribute(String attributeName, String attributeValue) {
		this.attributeName = attributeName;
		this.attributeValue = attributeValue;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public String getAttributeValue() {
		return attributeValue;
	}
}
