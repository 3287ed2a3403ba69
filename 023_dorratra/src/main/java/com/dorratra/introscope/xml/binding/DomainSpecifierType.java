package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *         This element is used to specify a regular expression that matches the 
 *         names of the domains you wish to monitor via management module. 
 *        
 * 
 * <p>Java class for DomainSpecifierType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DomainSpecifierType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="DomainSpecifierRegExp" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainSpecifierType", propOrder = {
    "domainSpecifierRegExp"
})
public class DomainSpecifierType {

    // The element is optional in the schema, so null means no pattern was given. The text is
    // stored as written and is not compiled here. A malformed regular expression only surfaces in
    // the code that applies it.
    @XmlElement(name = "DomainSpecifierRegExp")
    protected String domainSpecifierRegExp;

    /**
     * Gets the value of the domainSpecifierRegExp property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDomainSpecifierRegExp() {
        return domainSpecifierRegExp;
    }

    /**
     * Sets the value of the domainSpecifierRegExp property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDomainSpecifierRegExp(String value) {
        this.domainSpecifierRegExp = value;
    }

    /**
     * Gets whether the domainSpecifierRegExp property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetDomainSpecifierRegExp() {
        // An empty string counts as set; only null reports false.
        return (this.domainSpecifierRegExp!= null);
    }

}
