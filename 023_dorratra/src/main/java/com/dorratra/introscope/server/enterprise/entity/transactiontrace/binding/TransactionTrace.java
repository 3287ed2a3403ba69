package com.dorratra.introscope.server.enterprise.entity.transactiontrace.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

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
 *         &lt;element ref="{}CalledComponent"/>
 *       &lt;/sequence>
 *       &lt;attribute name="Domain" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="Host" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="Process" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="AgentName" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="StartDate" use="required" type="{http://www.w3.org/2001/XMLSchema}dateTime" />
 *       &lt;attribute name="EndDate" use="required" type="{http://www.w3.org/2001/XMLSchema}dateTime" />
 *       &lt;attribute name="Duration" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "calledComponent"
})
@XmlRootElement(name = "TransactionTrace")
public class TransactionTrace
{

    // Each trace has exactly one CalledComponent. The required flag does not stop this field from
    // being null in an object built in code or read without schema validation.
    @XmlElement(name = "CalledComponent", required = true)
    protected CalledComponent calledComponent;
    // These four string attributes are required by the schema. Each is left null if it is absent
    // from input read without schema validation.
    @XmlAttribute(name = "Domain", required = true)
    protected String domain;
    @XmlAttribute(name = "Host", required = true)
    protected String host;
    @XmlAttribute(name = "Process", required = true)
    protected String process;
    @XmlAttribute(name = "AgentName", required = true)
    protected String agentName;
    // Mapped to xs:dateTime, so the attribute text must be a full date and time. A timezone
    // offset, when present, is kept in the calendar as written.
    @XmlAttribute(name = "StartDate", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar startDate;
    // The getter returns the stored calendar itself, and XMLGregorianCalendar is mutable. Changing
    // the returned value therefore changes this trace.
    @XmlAttribute(name = "EndDate", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar endDate;
    // Stored separately from the two dates. Nothing here checks it against EndDate minus
    // StartDate, and a missing attribute leaves 0.
    @XmlAttribute(name = "Duration", required = true)
    protected long duration;

    /**
     * Gets the value of the calledComponent property.
     * 
     * @return
     *     possible object is
     *     {@link CalledComponent }
     *     
     */
    public CalledComponent getCalledComponent()
    {
        return calledComponent;
    }

    /**
     * Sets the value of the calledComponent property.
     * 
     * @param value
     *     allowed object is
     *     {@link CalledComponent }
     *     
     */
    public void setCalledComponent(CalledComponent value)
    {
        // Replaces the whole component reference; the previous component is no longer reachable
        // from this trace.
        this.calledComponent = value;
    }

    /**
     * Gets the value of the domain property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDomain()
    {
        return domain;
    }

    /**
     * Sets the value of the domain property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDomain(String value)
    {
        this.domain = value;
    }

    /**
     * Gets the value of the host property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHost()
    {
        return host;
    }

    /**
     * Sets the value of the host property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHost(String value)
    {
        this.host = value;
    }

    /**
     * Gets the value of the process property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProcess()
    {
        return process;
    }

    /**
     * Sets the value of the process property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProcess(String value)
    {
        this.process = value;
    }

    /**
     * Gets the value of the agentName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAgentName()
    {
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
    public void setAgentName(String value)
    {
        this.agentName = value;
    }

    /**
     * Gets the value of the startDate property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getStartDate()
    {
        return startDate;
    }

    /**
     * Sets the value of the startDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setStartDate(XMLGregorianCalendar value)
    {
        this.startDate = value;
    }

    /**
     * Gets the value of the endDate property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getEndDate()
    {
        // Returns the stored mutable calendar, as getStartDate does, so edits to it change this
        // trace.
        return endDate;
    }

    /**
     * Sets the value of the endDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setEndDate(XMLGregorianCalendar value)
    {
        this.endDate = value;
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

}
