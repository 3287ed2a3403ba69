package com.dorratra.introscope.server.enterprise.entity.persistenttransactiontrace.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Each filter kind is an optional single child, written in propOrder order with NotFilter first.
 * Nothing limits a session to one filter, and every non-null field is marshalled.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "notFilter", "andFilter", "orFilter", "parameterFilter", "errorFilter", "thresholdFilter" })
@XmlRootElement(name = "TraceSession")
public class TraceSession {

	@XmlElement(name = "NotFilter")
	protected NotFilter notFilter;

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

	// Required in the schema only; without validation a missing agentExpression stays null, as
	// isSetAgentExpression reports.
	@XmlAttribute(name = "agentExpression", required = true)
	protected String agentExpression;

	// Kept as a nullable Boolean so an absent attribute can be told apart from an explicit value.
	@XmlAttribute(name = "enabled")
	protected Boolean enabled;

	/**
	 * Gets the value of the notFilter property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link NotFilter }
	 *     
	 */
	public NotFilter getNotFilter() {
		// Getters return the stored child objects themselves, so edits to them appear on the next
		// marshal.
		return notFilter;
	}

	/**
	 * Sets the value of the notFilter property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link NotFilter }
	 *     
	 */
	public void setNotFilter(NotFilter value) {
		this.notFilter = value;
	}

	/**
	 * Returns whether the notFilter property is set.
	 * 
	 */
	public boolean isSetNotFilter() {
		return (this.notFilter != null);
	}

	/**
	 * Gets the value of the andFilter property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link AndFilter }
	 *     
	 */
	public AndFilter getAndFilter() {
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

	/**
	 * Gets the value of the agentExpression property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getAgentExpression() {
		return agentExpression;
	}

	/**
	 * Sets the value of the agentExpression property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setAgentExpression(String value) {
		this.agentExpression = value;
	}

	/**
	 * Returns whether the agentExpression property is set.
	 * 
	 */
	public boolean isSetAgentExpression() {
		return (this.agentExpression != null);
	}

	/**
	 * Gets the value of the enabled property.
	 * 
	 */
	public boolean isEnabled() {
		// An absent enabled attribute reads as true, the opposite of Realm.isActive, which
		// defaults to false.
		if (enabled == null) {
			return true;
		} else {
			return enabled;
		}
	}

	/**
	 * Sets the value of the enabled property.
	 * 
	 */
	public void setEnabled(boolean value) {
		// Takes a primitive, so once called the attribute is always written, even when true. Only
		// unsetEnabled returns it to absent.
		this.enabled = value;
	}

	/**
	 * Returns whether the enabled property is set.
	 * 
	 */
	public boolean isSetEnabled() {
		return (this.enabled != null);
	}

	// Clears the field, so isEnabled falls back to true and the attribute is omitted on marshal.
	public void unsetEnabled() {
		this.enabled = null;
	}

}
