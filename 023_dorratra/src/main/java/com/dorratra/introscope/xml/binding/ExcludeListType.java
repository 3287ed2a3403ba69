package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *         This is a type used for holding a list of full metrics to exclude.
 *         
 * 
 * <p>Java class for ExcludeListType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ExcludeListType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="FullMetric" type="FullMetricType" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExcludeListType", propOrder = {
    "fullMetric"
})
public class ExcludeListType {

    // Zero or more entries. isSetFullMetric treats an empty list and a null field alike: both read
    // as unset.
    @XmlElement(name = "FullMetric")
    protected List<FullMetricType> fullMetric;

    /**
     * Gets the value of the fullMetric property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the fullMetric property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFullMetric().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FullMetricType }
     * 
     * 
     */
    public List<FullMetricType> getFullMetric() {
        // Created on first access, so this never returns null, and additions through the returned
        // list are kept and marshalled.
        if (fullMetric == null) {
            fullMetric = new ArrayList<FullMetricType>();
        }
        return this.fullMetric;
    }

    /**
     * Gets whether the fullMetric property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetFullMetric() {
        return ((this.fullMetric!= null)&&(!this.fullMetric.isEmpty()));
    }

    /**
     * Unsets the fullMetric property.
     * 
     */
    public void unsetFullMetric() {
        // After this, the next getFullMetric call returns a new empty list, and lists obtained
        // earlier are detached.
        this.fullMetric = null;
    }

}
