package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * List of hostnames
 * 
 * <p>Java class for HostnameListType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="HostnameListType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Hostname" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostnameListType", propOrder = {
    "hostname"
})
public class HostnameListType {

    // The schema needs at least one Hostname, but this list can be null or empty in memory. In
    // that case no Hostname element is written.
    @XmlElement(name = "Hostname")
    protected List<String> hostname;

    /**
     * Gets the value of the hostname property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the hostname property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getHostname().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     * @return
     *     The value of the hostname property.
     */
    public List<String> getHostname() {
        // This returns a non-null list that callers can fill directly.
        if (hostname == null) {
            hostname = new ArrayList<String>();
        }
        return this.hostname;
    }

    /**
     * Returns true if hostname is set.
     * 
     */
    public boolean isSetHostname() {
        // An empty list counts as unset.
        return ((this.hostname!= null)&&(!this.hostname.isEmpty()));
    }

    /**
     * Unsets the hostname property.
     * 
     */
    public void unsetHostname() {
        // The next getter call then returns a new empty list.
        this.hostname = null;
    }

}
