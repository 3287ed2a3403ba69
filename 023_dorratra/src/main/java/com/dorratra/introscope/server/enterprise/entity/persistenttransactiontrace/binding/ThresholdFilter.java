package com.dorratra.introscope.server.enterprise.entity.persistenttransactiontrace.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ThresholdFilter")
public class ThresholdFilter {

	/**
	 * Primitive int, so a missing attribute reads as 0 while isSetThresholdInMillis still returns
	 * true. Negative values are not rejected.
	 */
	@XmlAttribute(name = "thresholdInMillis", required = true)
	protected int thresholdInMillis;

	/**
	 * Gets the value of the thresholdInMillis property.
	 * 
	 */
	public int getThresholdInMillis() {
		return thresholdInMillis;
	}

	/**
	 * Sets the value of the thresholdInMillis property.
	 * 
	 */
	public void setThresholdInMillis(int value) {
		this.thresholdInMillis = value;
	}

	/**
	 * Always true, as the primitive thresholdInMillis property always has a value.
	 * 
	 */
	public boolean isSetThresholdInMillis() {
		return true;
	}

}
