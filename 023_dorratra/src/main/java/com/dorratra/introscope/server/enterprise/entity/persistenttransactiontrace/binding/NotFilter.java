package com.dorratra.introscope.server.enterprise.entity.persistenttransactiontrace.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds at most one of each filter kind, written in propOrder order on marshal. Nothing enforces a
 * single child, so every set field is marshalled. A NotFilter cannot hold another NotFilter
 * directly, only inside an AndFilter or OrFilter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "andFilter", "orFilter", "parameterFilter", "errorFilter", "thresholdFilter" })
@XmlRootElement(name = "NotFilter")
public class NotFilter {

	// Each field maps to one optional child element, and null means the element is omitted.
	@XmlElement(name = "AndFilter")
	protected AndFilter andFilter;
	
	@XmlElement(name = "OrFilter")
	protected OrFilter orFilter;
	
	@XmlElement(name = "ParameterFilter")
	protected ParameterFilter parameterFilter;
	
	@XmlElement(name = "ErrorFilter")
	protected ErrorFilter errorFilter;
	
	@XmlElement(name = "ThresholdFilter")
	protected ThresholdFilter thresholdFilter;

	/**
	 * Gets the value of the andFilter property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link AndFilter }
	 *     
	 */
	public AndFilter getAndFilter() {
		// Getters return the stored child objects themselves, so edits to them appear on the next
		// marshal.
		return andFilter;
	}

	/**
	 * Sets the value of the andFilter property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link AndFilter }
	 *     
	 */
	public void setAndFilter(AndFilter value) {
		this.andFilter = value;
	}

	/**
	 * Returns whether the andFilter property is set.
	 * 
	 */
	public boolean isSetAndFilter() {
		// The isSet methods only test for null, so setting a field to null is how it is cleared.
		return (this.andFilter != null);
	}

	/**
	 * Gets the value of the orFilter property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link OrFilter }
	 *     
	 */
	public OrFilter getOrFilter() {
		return orFilter;
	}

	/**
	 * Sets the value of the orFilter property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link OrFilter }
	 *     
	 */
	public void setOrFilter(OrFilter value) {
		this.orFilter = value;
	}

	/**
	 * Returns whether the orFilter property is set.
	 * 
	 */
	public boolean isSetOrFilter() {
		return (this.orFilter != null);
	}

	/**
	 * Gets the value of the parameterFilter property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link ParameterFilter }
	 *     
	 */
	public ParameterFilter getParameterFilter() {
		return parameterFilter;
	}

	/**
	 * Sets the value of the parameterFilter property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link ParameterFilter }
	 *     
	 */
	public void setParameterFilter(ParameterFilter value) {
		this.parameterFilter = value;
	}

	/**
	 * Returns whether the parameterFilter property is set.
	 * 
	 */
	public boolean isSetParameterFilter() {
		return (this.parameterFilter != null);
	}

	/**
	 * Gets the value of the errorFilter property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link ErrorFilter }
	 *     
	 */
	public ErrorFilter getErrorFilter() {
		return errorFilter;
	}

	/**
	 * Sets the value of the errorFilter property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link ErrorFilter }
	 *     
	 */
	public void setErrorFilter(ErrorFilter value) {
		this.errorFilter = value;
	}

	/**
	 * Returns whether the errorFilter property is set.
	 * 
	 */
	public boolean isSetErrorFilter() {
		return (this.errorFilter != null);
	}

	/**
	 * Gets the value of the thresholdFilter property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link ThresholdFilter }
	 *     
	 */
	public ThresholdFilter getThresholdFilter() {
		return thresholdFilter;
	}

	/**
	 * Sets the value of the thresholdFilter property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link ThresholdFilter }
	 *     
	 */
	public void setThresholdFilter(ThresholdFilter value) {
		this.thresholdFilter = value;
	}

	/**
	 * Returns whether the thresholdFilter property is set.
	 * 
	 */
	public boolean isSetThresholdFilter() {
		return (this.thresholdFilter != null);
	}

}
