package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds two optional child elements, written as IndividualEventsType then CollatingType, whatever
 * order the setters are called in.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnderlyingStringMetricTypeType", propOrder = {
    "individualEventsType",
    "collatingType"
})
public class UnderlyingStringMetricTypeType {

    @XmlElement(name = "IndividualEventsType")
    protected IndividualEventsTypeType individualEventsType;
    @XmlElement(name = "CollatingType")
    protected CollatingTypeType collatingType;

    /**
     * Gets the value of the individualEventsType property.
     * 
     * @return
     *     possible object is
     *     {@link IndividualEventsTypeType }
     *     
     */
    public IndividualEventsTypeType getIndividualEventsType() {
        return individualEventsType;
    }

    /**
     * Sets the value of the individualEventsType property.
     * 
     * @param value
     *     allowed object is
     *     {@link IndividualEventsTypeType }
     *     
     */
    public void setIndividualEventsType(IndividualEventsTypeType value) {
        this.individualEventsType = value;
    }

    // Presence means only that the field is non-null. Passing null to the setter removes the
    // element from marshalled output.
    public boolean isSetIndividualEventsType() {
        return (this.individualEventsType != null);
    }

    /**
     * Gets the value of the collatingType property.
     * 
     * @return
     *     possible object is
     *     {@link CollatingTypeType }
     *     
     */
    public CollatingTypeType getCollatingType() {
        return collatingType;
    }

    /**
     * Sets the value of the collatingType property.
     * 
     * @param value
     *     allowed object is
     *     {@link CollatingTypeType }
     *     
     */
    public void setCollatingType(CollatingTypeType value) {
        this.collatingType = value;
    }

    // Same rule as isSetIndividualEventsType: non-null counts as set.
    public boolean isSetCollatingType() {
        return (this.collatingType != null);
    }

}
