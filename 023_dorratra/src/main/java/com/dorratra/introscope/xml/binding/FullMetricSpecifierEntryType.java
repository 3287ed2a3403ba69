package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *         This element is used to specify regular expressions that match the 
 *         full metric names of the introscope monitored metrics you wish to 
 *         monitor by this management module, split into domain, process and
 *         metric specifiers.
 *        
 * 
 * <p>Java class for FullMetricSpecifierEntryType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="FullMetricSpecifierEntryType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="DomainSpecifier" type="DomainSpecifierType"/>
 *         &lt;element name="ProcessSpecifier" type="ProcessSpecifierType"/>
 *         &lt;element name="MetricSpecifier" type="MetricSpecifierType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FullMetricSpecifierEntryType", propOrder = {
    "domainSpecifier",
    "processSpecifier",
    "metricSpecifier"
})
public class FullMetricSpecifierEntryType {

    // All three parts are required and are marshalled in domain, process, metric order, as
    // propOrder lists them. Each starts null until set.
    @XmlElement(name = "DomainSpecifier", required = true)
    protected DomainSpecifierType domainSpecifier;
    @XmlElement(name = "ProcessSpecifier", required = true)
    protected ProcessSpecifierType processSpecifier;
    @XmlElement(name = "MetricSpecifier", required = true)
    protected MetricSpecifierType metricSpecifier;

    /**
     * Gets the value of the domainSpecifier property.
     * 
     * @return
     *     possible object is
     *     {@link DomainSpecifierType }
     *     
     */
    public DomainSpecifierType getDomainSpecifier() {
        // The regular expression inside DomainSpecifierType is optional. A non-null specifier can
        // therefore still carry no pattern, so check both levels.
        return domainSpecifier;
    }

    /**
     * Sets the value of the domainSpecifier property.
     * 
     * @param value
     *     allowed object is
     *     {@link DomainSpecifierType }
     *     
     */
    public void setDomainSpecifier(DomainSpecifierType value) {
        this.domainSpecifier = value;
    }

    /**
     * Gets whether the domainSpecifier property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetDomainSpecifier() {
        // Checks only the wrapper object, not whether it holds a pattern.
        return (this.domainSpecifier!= null);
    }

    /**
     * Gets the value of the processSpecifier property.
     * 
     * @return
     *     possible object is
     *     {@link ProcessSpecifierType }
     *     
     */
    public ProcessSpecifierType getProcessSpecifier() {
        return processSpecifier;
    }

    /**
     * Sets the value of the processSpecifier property.
     * 
     * @param value
     *     allowed object is
     *     {@link ProcessSpecifierType }
     *     
     */
    public void setProcessSpecifier(ProcessSpecifierType value) {
        this.processSpecifier = value;
    }

    /**
     * Gets whether the processSpecifier property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetProcessSpecifier() {
        return (this.processSpecifier!= null);
    }

    /**
     * Gets the value of the metricSpecifier property.
     * 
     * @return
     *     possible object is
     *     {@link MetricSpecifierType }
     *     
     */
    public MetricSpecifierType getMetricSpecifier() {
        return metricSpecifier;
    }

    /**
     * Sets the value of the metricSpecifier property.
     * 
     * @param value
     *     allowed object is
     *     {@link MetricSpecifierType }
     *     
     */
    public void setMetricSpecifier(MetricSpecifierType value) {
        // Stores the reference passed in, without copying it.
        this.metricSpecifier = value;
    }

    /**
     * Gets whether the metricSpecifier property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetMetricSpecifier() {
        return (this.metricSpecifier!= null);
    }

}
