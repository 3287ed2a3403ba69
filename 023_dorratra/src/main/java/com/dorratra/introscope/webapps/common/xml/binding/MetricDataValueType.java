package com.dorratra.introscope.webapps.common.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for MetricDataValueType complex type.
 * <p>
 * <pre>
 * &lt;complexType name="MetricDataValueType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;choice>
 *         &lt;element ref="{}IntegerValue" minOccurs="0"/>
 *         &lt;element ref="{}LongValue" minOccurs="0"/>
 *         &lt;element ref="{}StringValue" minOccurs="0"/>
 *       &lt;/choice>
 *       &lt;attribute name="StartTime" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="StopTime" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MetricDataValueType", propOrder = {
    "integerValue",
    "longValue",
    "stringValue"
})
public class MetricDataValueType {

    // The schema makes these three elements a choice, but the setters do not enforce it. Setting
    // more than one writes all of them. Each is a wrapper type, so null means the element is left
    // out.
    @XmlElement(name = "IntegerValue")
    protected Integer integerValue;
    @XmlElement(name = "LongValue")
    protected Long longValue;
    @XmlElement(name = "StringValue")
    protected String stringValue;
    // Both times are required primitive longs. A missing attribute reads as 0.
    @XmlAttribute(name = "StartTime", required = true)
    protected long startTime;
    // Nothing here keeps stopTime at or after startTime. The setters accept any long.
    @XmlAttribute(name = "StopTime", required = true)
    protected long stopTime;

    /**
     * Gets the value of the integerValue property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getIntegerValue() {
        return integerValue;
    }

    /**
     * Sets the value of the integerValue property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setIntegerValue(Integer value) {
        // Setting one value does not clear the other two. Clear them yourself to keep at most one
        // set.
        this.integerValue = value;
    }

    /**
     * Gets the value of the longValue property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getLongValue() {
        return longValue;
    }

    /**
     * Sets the value of the longValue property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setLongValue(Long value) {
        this.longValue = value;
    }

    /**
     * Gets the value of the stringValue property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStringValue() {
        return stringValue;
    }

    /**
     * Sets the value of the stringValue property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStringValue(String value) {
        this.stringValue = value;
    }

    /**
     * Gets the value of the startTime property.
     * 
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Sets the value of the startTime property.
     * 
     */
    public void setStartTime(long value) {
        this.startTime = value;
    }

    /**
     * Gets the value of the stopTime property.
     * 
     */
    public long getStopTime() {
        return stopTime;
    }

    /**
     * Sets the value of the stopTime property.
     * 
     */
    public void setStopTime(long value) {
        this.stopTime = value;
    }

}
