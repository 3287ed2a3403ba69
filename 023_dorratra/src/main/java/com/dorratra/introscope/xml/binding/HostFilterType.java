package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds either a no filter string, or a list of hosts
 * 
 * <p>Java class for HostFilterType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="HostFilterType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="NoFilter" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="HostnameList" type="{}HostnameListType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostFilterType", propOrder = {
    "noFilter",
    "hostnameList"
})
public class HostFilterType {

    // Both elements are optional. The setters do not clear each other, so on an object both, one
    // or neither may be set.
    @XmlElement(name = "NoFilter")
    protected String noFilter;
    @XmlElement(name = "HostnameList")
    protected HostnameListType hostnameList;

    /**
     * Gets the value of the noFilter property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNoFilter() {
        return noFilter;
    }

    /**
     * Sets the value of the noFilter property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNoFilter(String value) {
        this.noFilter = value;
    }

    /**
     * Returns true if noFilter is set.
     * 
     */
    public boolean isSetNoFilter() {
        // Any non-null value counts as set. Setting null removes NoFilter from the marshalled
        // output.
        return (this.noFilter!= null);
    }

    /**
     * Gets the value of the hostnameList property.
     * 
     * @return
     *     possible object is
     *     {@link HostnameListType }
     *     
     */
    public HostnameListType getHostnameList() {
        return hostnameList;
    }

    /**
     * Sets the value of the hostnameList property.
     * 
     * @param value
     *     allowed object is
     *     {@link HostnameListType }
     *     
     */
    public void setHostnameList(HostnameListType value) {
        this.hostnameList = value;
    }

    /**
     * Returns true if hostnameList is set.
     * 
     */
    public boolean isSetHostnameList() {
        // Set means a HostnameList object is present. That object may still hold no hostnames.
        return (this.hostnameList!= null);
    }

}
