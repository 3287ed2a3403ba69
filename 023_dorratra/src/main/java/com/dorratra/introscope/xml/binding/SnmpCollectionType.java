package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SnmpCollectionType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="SnmpCollectionType">
 *   &lt;complexContent>
 *     &lt;extension base="{}ElementType">
 *       &lt;sequence>
 *         &lt;element name="MetricGroupingID" type="{}MetricGroupingIDType"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SnmpCollectionType", propOrder = {
    "metricGroupingID"
})
public class SnmpCollectionType
    extends ElementType
{

    // Required in the schema, but nothing here enforces it. Without schema validation, an input
    // lacking MetricGroupingID unmarshals with this field null, and the setter also accepts null.
    @XmlElement(name = "MetricGroupingID", required = true)
    protected MetricGroupingIDType metricGroupingID;

    /**
     * Gets the value of the metricGroupingID property.
     * 
     * @return
     *     possible object is
     *     {@link MetricGroupingIDType }
     *     
     */
    public MetricGroupingIDType getMetricGroupingID() {
        return metricGroupingID;
    }

    /**
     * Sets the value of the metricGroupingID property.
     * 
     * @param value
     *     allowed object is
     *     {@link MetricGroupingIDType }
     *     
     */
    public void setMetricGroupingID(MetricGroupingIDType value) {
        this.metricGroupingID = value;
    }

    /**
     * Gets the value of the metricGroupingID property.
     * 
     * @return
     *     true if and only if the value is non null
     */
    public boolean isSetMetricGroupingID() {
        // Call this before dereferencing getMetricGroupingID, since the field can be null.
        return (this.metricGroupingID!= null);
    }

}
