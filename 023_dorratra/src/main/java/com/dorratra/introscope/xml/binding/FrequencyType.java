package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *             Defines an interval (in seconds) for polling.
 *          
 * 
 * <p>Java class for FrequencyType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="FrequencyType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="PeriodInSeconds" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FrequencyType", propOrder = {
    "periodInSeconds"
})
public class FrequencyType {

    // A primitive with no initializer, so an instance never set or read from XML holds 0. The
    // value is not checked, so a zero or negative period is stored as given.
    @XmlElement(name = "PeriodInSeconds")
    protected int periodInSeconds;

    /**
     * Gets the value of the periodInSeconds property.
     * 
     */
    public int getPeriodInSeconds() {
        return periodInSeconds;
    }

    /**
     * Sets the value of the periodInSeconds property.
     * 
     */
    public void setPeriodInSeconds(int value) {
        this.periodInSeconds = value;
    }

    /**
     * Gets whether the periodInSeconds property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetPeriodInSeconds() {
        // Always true, since an int cannot be absent.
        return true;
    }

}
