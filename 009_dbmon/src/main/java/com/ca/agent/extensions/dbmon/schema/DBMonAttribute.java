package com.ca.agent.extensions.dbmon.schema;

/**
 * One attribute of an attribute query mapping in the schema JSON: its name and the JSON path of
 * its value in the result set.
 */
public class DBMonAttribute {

	private String attributeName;
	private String attributeValue;

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getAttributeValue() {
		return attributeValue;
	}

	public void setAttributeValue(String attributeValue) {
		this.attributeValue = attributeValue;
	}
}
