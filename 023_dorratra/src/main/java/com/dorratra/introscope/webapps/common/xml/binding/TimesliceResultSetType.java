package com.dorratra.introscope.webapps.common.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TimesliceResultSetType complex type.
 * <p>
 * <pre>
 * &lt;complexType name="TimesliceResultSetType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="MetricData" maxOccurs="unbounded" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element ref="{}MetricDataValue" minOccurs="0"/>
 *                 &lt;/sequence>
 *                 &lt;attribute name="AgentName" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *                 &lt;attribute name="AgentMetric" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *                 &lt;attribute name="Frequency" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *       &lt;attribute name="StartTime" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="StopTime" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="Period" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TimesliceResultSetType", propOrder = {
    "metricData"
})
public class TimesliceResultSetType {

    // MetricData entries are optional and unbounded. An empty list writes none.
    @XmlElement(name = "MetricData")
    protected List<TimesliceResultSetType.MetricData> metricData;
    // StartTime, StopTime and Period are required primitive longs. Any of them missing from the
    // XML reads as 0.
    @XmlAttribute(name = "StartTime", required = true)
    protected long startTime;
    @XmlAttribute(name = "StopTime", required = true)
    protected long stopTime;
    // The relation between period and the start-to-stop span is not checked here. For example,
    // start 0, stop 60000 and period 15000 are stored as given, and so is a period of 0 or a
    // negative value.
    @XmlAttribute(name = "Period", required = true)
    protected long period;

    /**
     * Gets the value of the metricData property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the metricData property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMetricData().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TimesliceResultSetType.MetricData }
     * 
     * 
     */
    public List<TimesliceResultSetType.MetricData> getMetricData() {
        // The list is created on first access, so this getter never returns null. The returned
        // list is live, and additions to it are written out.
        if (metricData == null) {
            metricData = new ArrayList<TimesliceResultSetType.MetricData>();
        }
        return this.metricData;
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
        // Nothing here keeps startTime no later than stopTime. Each setter stores its value alone.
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

    /**
     * Gets the value of the period property.
     * 
     */
    public long getPeriod() {
        return period;
    }

    /**
     * Sets the value of the period property.
     * 
     */
    public void setPeriod(long value) {
        this.period = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * <p>
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{}MetricDataValue" minOccurs="0"/>
     *       &lt;/sequence>
     *       &lt;attribute name="AgentName" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *       &lt;attribute name="AgentMetric" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *       &lt;attribute name="Frequency" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "metricDataValue"
    })
    public static class MetricData {

        // MetricDataValue is optional. A null value writes no child element.
        @XmlElement(name = "MetricDataValue")
        protected MetricDataValueType metricDataValue;
        // AgentName and AgentMetric are required by the schema, but null is accepted here. A null
        // value leaves the attribute out of the written XML.
        @XmlAttribute(name = "AgentName", required = true)
        protected String agentName;
        @XmlAttribute(name = "AgentMetric", required = true)
        protected String agentMetric;
        // Frequency is a primitive long, so a missing attribute reads as 0. No range is checked on
        // set.
        @XmlAttribute(name = "Frequency", required = true)
        protected long frequency;

        /**
         * Gets the value of the metricDataValue property.
         * 
         * @return
         *     possible object is
         *     {@link MetricDataValueType }
         *     
         */
        public MetricDataValueType getMetricDataValue() {
            return metricDataValue;
        }

        /**
         * Sets the value of the metricDataValue property.
         * 
         * @param value
         *     allowed object is
         *     {@link MetricDataValueType }
         *     
         */
        public void setMetricDataValue(MetricDataValueType value) {
            this.metricDataValue = value;
        }

        /**
         * Gets the value of the agentName property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getAgentName() {
            return agentName;
        }

        /**
         * Sets the value of the agentName property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setAgentName(String value) {
            this.agentName = value;
        }

        /**
         * Gets the value of the agentMetric property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getAgentMetric() {
            return agentMetric;
        }

        /**
         * Sets the value of the agentMetric property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setAgentMetric(String value) {
            this.agentMetric = value;
        }

        /**
         * Gets the value of the frequency property.
         * 
         */
        public long getFrequency() {
            return frequency;
        }

        /**
         * Sets the value of the frequency property.
         * 
         */
        public void setFrequency(long value) {
            this.frequency = value;
        }

    }

}
