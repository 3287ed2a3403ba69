package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * List of metrics
 * 
 * <p>Java class for IncludeListType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="IncludeListType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="FullMetric" type="{}FullMetricType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IncludeListType", propOrder = {
    "fullMetric"
})
public class IncludeListType {

    // The schema requires at least one FullMetric. An empty or null list still marshals, but it
    // then writes no FullMetric element.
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
     * @return
     *     The value of the fullMetric property.
     */
    public List<FullMetricType> getFullMetric() {
        // Callers always get a non-null list. Changes to that list are written on marshal.
        if (fullMetric == null) {
            fullMetric = new ArrayList<FullMetricType>();
        }
        return this.fullMetric;
    }

    /**
     * Returns true if fullMetric is set.
     * 
     */
    public boolean isSetFullMetric() {
        // An empty list counts as unset.
        return ((this.fullMetric!= null)&&(!this.fullMetric.isEmpty()));
    }

    /**
     * Unsets the fullMetric property.
     * 
     */
    public void unsetFullMetric() {
        // The next getter call starts with a new empty list.
        this.fullMetric = null;
    }

}
