package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for BaseIDType complex type.</p>
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p/>
 * <pre>
 * <complexType name=&quot;BaseIDType&quot;>
 *   &lt;complexContent>
 *     &lt;restriction base=&quot;{http://www.w3.org/2001/XMLSchema}anyType&quot;>
 *       &lt;sequence>
 *         &lt;element name=&quot;ManagementModuleName&quot; type=&quot;{http://www.w3.org/2001/XMLSchema}string&quot; minOccurs=&quot;0&quot;/>
 *         &lt;element name=&quot;ConstructName&quot; type=&quot;{http://www.w3.org/2001/XMLSchema}string&quot; minOccurs=&quot;0&quot;/>
 *         &lt;element name=&quot;DomainName&quot; type=&quot;{http://www.w3.org/2001/XMLSchema}string&quot; minOccurs=&quot;0&quot;/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BaseIDType", propOrder = {
        "managementModuleName",
        "constructName",
        "domainName"
})
@XmlSeeAlso({
        // Listing these subclasses lets a context built from this abstract type bind every ID
        // kind.
        ImageIDType.class,
        BaseMetricGroupingIDType.class,
        ActionIDType.class,
        CalculatorIDType.class,
        ReportTemplateIDType.class,
        BaseAlertIDType.class,
        DashboardIDType.class,
        EntityIDType.class
})
public abstract class BaseIDType {

    // All three name parts are optional, and a null part is left out on marshal.
    @XmlElement(name = "ManagementModuleName")
    protected String managementModuleName;
    @XmlElement(name = "ConstructName")
    protected String constructName;
    @XmlElement(name = "DomainName")
    protected String domainName;

    /**
     * Gets the value of the managementModuleName property.
     */
    public String getManagementModuleName() {
        return managementModuleName;
    }

    /**
     * Sets the value of the managementModuleName property.
     */
    public void setManagementModuleName(String value) {
        // Passing null here makes isSetManagementModuleName report false.
        this.managementModuleName = value;
    }

    /**
     * Returns true if ManagementModuleName is set.
     */
    public boolean isSetManagementModuleName() {
        // Only null counts as unset; an empty string counts as set.
        return (this.managementModuleName != null);
    }

    /**
     * Gets the value of the constructName property.
     */
    public String getConstructName() {
        return constructName;
    }

    /**
     * Sets the value of the constructName property.
     */
    public void setConstructName(String value) {
        this.constructName = value;
    }

    /**
     * Returns true if ConstructName is set.
     */
    public boolean isSetConstructName() {
        // Only null counts as unset; an empty string counts as set.
        return (this.constructName != null);
    }

    /**
     * Gets the value of the domainName property.
     */
    public String getDomainName() {
        return domainName;
    }

    /**
     * Sets the value of the domainName property.
     */
    public void setDomainName(String value) {
        this.domainName = value;
    }

    /**
     * Returns true if DomainName is set.
     */
    public boolean isSetDomainName() {
        // Only null counts as unset; an empty string counts as set.
        return (this.domainName != null);
    }

}
