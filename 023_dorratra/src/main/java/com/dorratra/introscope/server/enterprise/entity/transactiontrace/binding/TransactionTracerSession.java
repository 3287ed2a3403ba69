package com.dorratra.introscope.server.enterprise.entity.transactiontrace.binding;

import java.util.ArrayList;
import java.util.List;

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
 *         &lt;element ref="{}TransactionTrace" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="Version" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="User" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="StartDate" use="required" type="{http://www.w3.org/2001/XMLSchema}dateTime" />
 *       &lt;attribute name="Duration" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="EndDate" use="required" type="{http://www.w3.org/2001/XMLSchema}dateTime" />
 *       &lt;attribute name="TimeUnits" type="{http://apm.example/products/APM/EM}TimeUnits" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "transactionTrace"
})
@XmlRootElement(name = "TransactionTracerSession")
public class TransactionTracerSession
{

    // Holds every trace of the session. The schema asks for at least one, but an empty list is
    // accepted here, and unmarshalling leaves the field null when no TransactionTrace element is
    // present.
    @XmlElement(name = "TransactionTrace", required = true)
    protected List<TransactionTrace> transactionTrace;
    // Version, User and both dates stay null, and Duration stays 0, when these required attributes
    // are missing from input read without schema validation.
    @XmlAttribute(name = "Version", required = true)
    protected String version;
    @XmlAttribute(name = "User", required = true)
    protected String user;
    // Uses the same dateTime mapping as TransactionTrace. The getter returns the mutable calendar
    // itself.
    @XmlAttribute(name = "StartDate", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar startDate;
    // As in each trace, duration is kept apart from the dates and is never checked against them.
    @XmlAttribute(name = "Duration", required = true)
    protected long duration;
    @XmlAttribute(name = "EndDate", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar endDate;
    // This is the only optional attribute. The schema types it as TimeUnits from another
    // namespace, but here it is a plain string, so any text is accepted and null means the
    // attribute was absent.
    @XmlAttribute(name = "TimeUnits")
    protected String timeUnits;

    /**
     * Gets the value of the transactionTrace property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object. This is why there
     * is not a <CODE>set</CODE> method for the transactionTrace property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getTransactionTrace().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list {@link TransactionTrace }
     * 
     * 
     */
    public List<TransactionTrace> getTransactionTrace()
    {
        // Lazy creation means this getter never returns null. There is no setter, so callers add
        // to or remove from the returned live list to change the session.
        if (transactionTrace == null)
        {
            transactionTrace = new ArrayList<TransactionTrace>();
        }
        return this.transactionTrace;
    }

    /**
     * Gets the value of the version property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVersion(String value)
    {
        this.version = value;
    }

    /**
     * Gets the value of the user property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUser()
    {
        return user;
    }

    /**
     * Sets the value of the user property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUser(String value)
    {
        this.user = value;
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
     * Gets the value of the endDate property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getEndDate()
    {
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
     * Gets the value of the timeUnits property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTimeUnits()
    {
        return timeUnits;
    }

    /**
     * Sets the value of the timeUnits property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTimeUnits(String value)
    {
        this.timeUnits = value;
    }

}
