package com.dorratra.introscope.server.enterprise.entity.persistenttransactiontrace.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ParameterFilter")
public class ParameterFilter {

	@XmlAttribute(name = "parameterName", required = true)
	protected String parameterName;
	
	/**
	 * The only optional attribute here; null means it is omitted on marshal.
	 */
	@XmlAttribute(name = "parameterValue")
	protected String parameterValue;
	
	/**
	 * Primitive int, so an absent attribute without validation leaves 0, which looks the same as
	 * an explicit 0.
	 */
	@XmlAttribute(name = "operationType", required = true)
	protected int operationType;

	/**
	 * Gets the value of the parameterName property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getParameterName() {
		return parameterName;
	}

	/**
	 * Sets the value of the parameterName property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setParameterName(String value) {
		this.parameterName = value;
	}

	/**
	 * Returns whether the parameterName property is set.
	 * 
	 */
	public boolean isSetParameterName() {
		return (this.parameterName != null);
	}

	/**
	 * Gets the value of the parameterValue property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getParameterValue() {
		return parameterValue;
	}

	/**
	 * Sets the value of the parameterValue property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setParameterValue(String value) {
		this.parameterValue = value;
	}

	/**
	 * Returns whether the parameterValue property is set.
	 * 
	 */
	public boolean isSetParameterValue() {
		return (this.parameterValue != null);
	}

	/**
	 * Gets the value of the operationType property.
	 * 
	 */
	public int getOperationType() {
		return operationType;
	}

	/**
	 * Sets the value of the operationType property.
	 * 
	 */
	public void setOperationType(int value) {
		this.operationType = value;
	}

	/**
	 * Always true, as the primitive operationType property always has a value.
	 * 
	 */
	public boolean isSetOperationType() {
		// A missing attribute and an explicit 0 both return true here, because the field is
		// primitive.
		return true;
	}

}
