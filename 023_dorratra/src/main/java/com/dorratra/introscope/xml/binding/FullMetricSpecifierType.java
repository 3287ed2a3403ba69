package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Metric Specifier.
 * 
 * <p>Java class for FullMetricSpecifierType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="FullMetricSpecifierType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="FullMetricSpecifierEntry" type="{}FullMetricSpecifierEntryType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FullMetricSpecifierType", propOrder = {
    "fullMetricSpecifierEntry"
})
public class FullMetricSpecifierType {

    // JAXB fills this field directly, without going through the getter, because the class uses
    // field access. The field stays null until it is unmarshalled or first read through the
    // getter.
    @XmlElement(name = "FullMetricSpecifierEntry")
    protected List<FullMetricSpecifierEntryType> fullMetricSpecifierEntry;

    /**
     * Gets the value of the fullMetricSpecifierEntry property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the fullMetricSpecifierEntry property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFullMetricSpecifierEntry().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FullMetricSpecifierEntryType }
     * 
     * 
     * @return
     *     The value of the fullMetricSpecifierEntry property.
     */
    public List<FullMetricSpecifierEntryType> getFullMetricSpecifierEntry() {
        // Creating the list here means callers always get a non-null list they can add to. Entries
        // added to that list are what gets marshalled.
        if (fullMetricSpecifierEntry == null) {
            fullMetricSpecifierEntry = new ArrayList<FullMetricSpecifierEntryType>();
        }
        return this.fullMetricSpecifierEntry;
    }

    /**
     * Returns true if fullMetricSpecifierEntry is set.
     * 
     */
    public boolean isSetFullMetricSpecifierEntry() {
        // An empty list counts as unset. A list created by the getter but never filled reports
        // false.
        return ((this.fullMetricSpecifierEntry!= null)&&(!this.fullMetricSpecifierEntry.isEmpty()));
    }

    /**
     * Unsets the full metric specifier entry property
     * 
     */
    public void unsetFullMetricSpecifierEntry() {
        // After this, the next getter call returns a new empty list. Lists handed out earlier are
        // no longer attached to this object.
        this.fullMetricSpecifierEntry = null;
    }

}
