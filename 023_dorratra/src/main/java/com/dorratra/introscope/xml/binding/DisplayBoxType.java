package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *         Description of a display area of some size for a rectangular canvas,
 *         given by an origin point and a corner point.
 *        
 * 
 * <p>Java class for DisplayBoxType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DisplayBoxType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="OriginPoint" type="OriginPointType"/>
 *         &lt;element name="CornerPoint" type="CornerPointType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DisplayBoxType", propOrder = {
    "originPoint",
    "cornerPoint"
})
public class DisplayBoxType {

    // Both points are required by the schema, but both fields start null. A new box has neither
    // point until both setters are called.
    @XmlElement(name = "OriginPoint", required = true)
    protected OriginPointType originPoint;
    @XmlElement(name = "CornerPoint", required = true)
    protected CornerPointType cornerPoint;

    /**
     * Gets the value of the originPoint property.
     * 
     * @return
     *     possible object is
     *     {@link OriginPointType }
     *     
     */
    public OriginPointType getOriginPoint() {
        return originPoint;
    }

    /**
     * Sets the value of the originPoint property.
     * 
     * @param value
     *     allowed object is
     *     {@link OriginPointType }
     *     
     */
    public void setOriginPoint(OriginPointType value) {
        // Stores the reference passed in, so later changes to that object show up in this box.
        this.originPoint = value;
    }

    /**
     * Gets whether the originPoint property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetOriginPoint() {
        return (this.originPoint!= null);
    }

    /**
     * Gets the value of the cornerPoint property.
     * 
     * @return
     *     possible object is
     *     {@link CornerPointType }
     *     
     */
    public CornerPointType getCornerPoint() {
        // May return null when the document had no CornerPoint and was read without validation.
        return cornerPoint;
    }

    /**
     * Sets the value of the cornerPoint property.
     * 
     * @param value
     *     allowed object is
     *     {@link CornerPointType }
     *     
     */
    public void setCornerPoint(CornerPointType value) {
        this.cornerPoint = value;
    }

    /**
     * Gets whether the cornerPoint property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetCornerPoint() {
        return (this.cornerPoint!= null);
    }

}
