package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * PathSpecifier object
 * 
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ProcessSpecifier" type="{}ProcessSpecifierType"/>
 *         &lt;element name="PathSpecifier" type="{}PathSpecifierType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "processSpecifier",
    "pathSpecifier"
})
@XmlRootElement(name = "FullPathSpecifier")
public class FullPathSpecifier {

    // This is the root element FullPathSpecifier. ProcessSpecifier is written before
    // PathSpecifier, as propOrder fixes. The schema requires both, yet each field is null until it
    // is set or unmarshalled.
    @XmlElement(name = "ProcessSpecifier")
    protected ProcessSpecifierType processSpecifier;
    @XmlElement(name = "PathSpecifier")
    protected PathSpecifierType pathSpecifier;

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
     * Returns true if processSpecifier is set.
     * 
     */
    public boolean isSetProcessSpecifier() {
        // Set means non-null. Setting null makes this return false again, and the element is then
        // not written.
        return (this.processSpecifier!= null);
    }

    /**
     * Gets the value of the pathSpecifier property.
     * 
     * @return
     *     possible object is
     *     {@link PathSpecifierType }
     *     
     */
    public PathSpecifierType getPathSpecifier() {
        return pathSpecifier;
    }

    /**
     * Sets the value of the pathSpecifier property.
     * 
     * @param value
     *     allowed object is
     *     {@link PathSpecifierType }
     *     
     */
    public void setPathSpecifier(PathSpecifierType value) {
        this.pathSpecifier = value;
    }

    /**
     * Returns true if pathSpecifier is set.
     * 
     */
    public boolean isSetPathSpecifier() {
        return (this.pathSpecifier!= null);
    }

}
