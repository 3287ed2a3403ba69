package com.dorratra.introscope.server.enterprise.entity.persistenttransactiontrace.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ErrorFilter")
public class ErrorFilter {

	/**
	 * Required in the schema only. Without validation an absent errorString stays null, which
	 * isSetErrorString reports as false.
	 */
	@XmlAttribute(name = "errorString", required = true)
	protected String errorString;

	/**
	 * Gets the value of the errorString property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getErrorString() {
		return errorString;
	}

	/**
	 * Sets the value of the errorString property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setErrorString(String value) {
		this.errorString = value;
	}

	/**
	 * Returns whether the errorString property is set.
	 * 
	 */
	public boolean isSetErrorString() {
		// An empty string still counts as set; only null means absent.
		return (this.errorString != null);
	}

}
