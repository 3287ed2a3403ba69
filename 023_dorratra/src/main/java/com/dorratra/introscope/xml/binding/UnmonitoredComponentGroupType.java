package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * HostFilter and PortFilter are required by the schema, but both fields start null and the setters
 * accept null. Callers must set both before marshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnmonitoredComponentGroupType", propOrder = {
		"hostFilter",
		"portFilter" })
public class UnmonitoredComponentGroupType extends ElementType {

	// required only affects schema metadata; unmarshalling does not reject a document missing it.
	@XmlElement(name = "HostFilter", required = true)
	protected HostFilterType hostFilter;
	@XmlElement(name = "PortFilter", required = true)
	protected PortFilterType portFilter;

	/**
	 * Gets the value of the hostFilter property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link HostFilterType }
	 *     
	 */
	public HostFilterType getHostFilter() {
		return hostFilter;
	}

	/**
	 * Sets the value of the hostFilter property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link HostFilterType }
	 *     
	 */
	public void setHostFilter(HostFilterType value) {
		this.hostFilter = value;
	}

	// Non-null means set; an unset filter is left out of the output.
	public boolean isSetHostFilter() {
		return (this.hostFilter != null);
	}

	/**
	 * Gets the value of the portFilter property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link PortFilterType }
	 *     
	 */
	public PortFilterType getPortFilter() {
		return portFilter;
	}

	/**
	 * Sets the value of the portFilter property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link PortFilterType }
	 *     
	 */
	public void setPortFilter(PortFilterType value) {
		this.portFilter = value;
	}

	public boolean isSetPortFilter() {
		return (this.portFilter != null);
	}

}
