package com.dorratra.introscope.spec.server.descriptor.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ManagementModuleIDType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained
 * within this class.
 * <p>
 *
 * <pre>
 * &lt;complexType name="ManagementModuleIDType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ManagementModuleName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="DomainName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * &lt;/pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
name = "ManagementModuleIDType",
namespace = "generated://introscope.xsd",
propOrder = {
    "managementModuleName",
    "domainName"
})
public class ManagementModuleIDType {
    // Both elements are optional (minOccurs 0). A field left null is omitted from the XML, and
    // propOrder fixes the order in which they are written.
    @XmlElement(
    name = "ManagementModuleName")
    protected String managementModuleName;
    @XmlElement(
    name = "DomainName")
    protected String domainName;

    /**
     * Gets the value of the managementModuleName property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getManagementModuleName() {
        return managementModuleName;
    }

    /**
     * Sets the value of the managementModuleName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setManagementModuleName(String value) {
        managementModuleName = value;
    }

    /**
     * Returns <CODE>true</CODE> if the <CODE>managementModuleName</CODE> property has
     * been assigned a value, otherwise <CODE>false</CODE>.
     */
    public boolean isSetManagementModuleName() {
        // Only null counts as unset. An empty string is reported as set and is written as an empty
        // element.
        return managementModuleName != null;
    }

    /**
     * Gets the value of the domainName property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getDomainName() {
        return domainName;
    }

    /**
     * Sets the value of the domainName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDomainName(String value) {
        domainName = value;
    }

    /**
     * Returns <CODE>true</CODE> if the <CODE>domainName</CODE> property has
     * been assigned a value, otherwise <CODE>false</CODE>.
     */
    public boolean isSetDomainName() {
        // Only null counts as unset. An empty string is reported as set.
        return domainName != null;
    }
}
