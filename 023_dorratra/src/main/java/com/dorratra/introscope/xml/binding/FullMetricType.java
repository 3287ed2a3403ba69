package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Path to a full metric (process and Metric)
 * 
 * <p>Java class for FullMetricType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="FullMetricType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Process" type="{}ProcessType"/>
 *         &lt;element name="Metric" type="{}MetricType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FullMetricType", propOrder = {
    "process",
    "metric"
})
public class FullMetricType {

    // The schema requires Process and then Metric, in the order given by propOrder. On a new
    // object both fields are null until they are set or unmarshalled.
    @XmlElement(name = "Process")
    protected ProcessType process;
    @XmlElement(name = "Metric")
    protected MetricType metric;

    /**
     * Gets the value of the process property.
     * 
     * @return
     *     possible object is
     *     {@link ProcessType }
     *     
     */
    public ProcessType getProcess() {
        return process;
    }

    /**
     * Sets the value of the process property.
     * 
     * @param value
     *     allowed object is
     *     {@link ProcessType }
     *     
     */
    public void setProcess(ProcessType value) {
        this.process = value;
    }

    /**
     * Returns true if process is set.
     * 
     */
    public boolean isSetProcess() {
        // Set means non-null. Passing null to the setter clears the property, and marshalling then
        // leaves the element out.
        return (this.process!= null);
    }

    /**
     * Gets the value of the metric property.
     * 
     * @return
     *     possible object is
     *     {@link MetricType }
     *     
     */
    public MetricType getMetric() {
        return metric;
    }

    /**
     * Sets the value of the metric property.
     * 
     * @param value
     *     allowed object is
     *     {@link MetricType }
     *     
     */
    public void setMetric(MetricType value) {
        this.metric = value;
    }

    /**
     * Returns true if metric is set.
     * 
     */
    public boolean isSetMetric() {
        return (this.metric!= null);
    }

}
