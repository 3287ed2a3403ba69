package com.dorratra.introscope.server.enterprise.entity.transactiontrace.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="CalledComponents" type="{}CalledComponents" minOccurs="0"/>
 *         &lt;element name="Parameters" type="{}Parameters" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="ComponentName" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ComponentType" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="MetricPath" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="Duration" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="RelativeTimestamp" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "calledComponents",
    "parameters"
})
@XmlRootElement(name = "CalledComponent")
public class CalledComponent
{

    // Optional child element that is null when absent. Because of propOrder, marshalling always
    // writes it before Parameters.
    @XmlElement(name = "CalledComponents")
    protected CalledComponents calledComponents;
    // Optional child element, null when absent.
    @XmlElement(name = "Parameters")
    protected Parameters parameters;
    // The three string attributes are required by the schema. Input read without schema validation
    // can still leave any of them null, so readers should not assume a value.
    @XmlAttribute(name = "ComponentName", required = true)
    protected String componentName;
    @XmlAttribute(name = "ComponentType", required = true)
    protected String componentType;
    @XmlAttribute(name = "MetricPath", required = true)
    protected String metricPath;
    // Held as a primitive long, so a missing attribute leaves 0 and an absent value cannot be told
    // apart from zero. Text outside the long range fails to convert.
    @XmlAttribute(name = "Duration", required = true)
    protected long duration;
    // The same primitive rule as duration applies: the value is 0 both when the attribute says
    // zero and when it is missing.
    @XmlAttribute(name = "RelativeTimestamp", required = true)
    protected long relativeTimestamp;

    /**
     * Gets the value of the calledComponents property.
     * 
     * @return
     *     possible object is
     *     {@link CalledComponents }
     *     
     */
    public CalledComponents getCalledComponents()
    {
        return calledComponents;
    }

    /**
     * Sets the value of the calledComponents property.
     * 
     * @param value
     *     allowed object is
     *     {@link CalledComponents }
     *     
     */
    public void setCalledComponents(CalledComponents value)
    {
        // The reference is stored as given, so later changes to that object show up in this
        // component.
        this.calledComponents = value;
    }

    /**
     * Gets the value of the parameters property.
     * 
     * @return
     *     possible object is
     *     {@link Parameters }
     *     
     */
    public Parameters getParameters()
    {
        return parameters;
    }

    /**
     * Sets the value of the parameters property.
     * 
     * @param value
     *     allowed object is
     *     {@link Parameters }
     *     
     */
    public void setParameters(Parameters value)
    {
        // The reference is stored as given, and passing null removes the Parameters element from
        // output.
        this.parameters = value;
    }

    /**
     * Gets the value of the componentName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getComponentName()
    {
        return componentName;
    }

    /**
     * Sets the value of the componentName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setComponentName(String value)
    {
        this.componentName = value;
    }

    /**
     * Gets the value of the componentType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getComponentType()
    {
        return componentType;
    }

    /**
     * Sets the value of the componentType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setComponentType(String value)
    {
        this.componentType = value;
    }

    /**
     * Gets the value of the metricPath property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMetricPath()
    {
        return metricPath;
    }

    /**
     * Sets the value of the metricPath property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMetricPath(String value)
    {
        this.metricPath = value;
    }

    /**
     * Gets the value of the duration property.
     * 
     */
    public long getDuration()
    {
        return duration;
    }

    /**
     * Sets the value of the duration property.
     * 
     */
    public void setDuration(long value)
    {
        this.duration = value;
    }

    /**
     * Gets the value of the relativeTimestamp property.
     * 
     */
    public long getRelativeTimestamp()
    {
        return relativeTimestamp;
    }

    /**
     * Sets the value of the relativeTimestamp property.
     * 
     */
    public void setRelativeTimestamp(long value)
    {
        this.relativeTimestamp = value;
    }

}
