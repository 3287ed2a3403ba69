package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Historical Range Type Value that contains a Start Cookie/Start Time and End Cookie/End Time
 * 
 * <p>Java class for HistoricalQueryRangeType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="HistoricalQueryRangeType">
 *   &lt;complexContent>
 *     &lt;extension base="{}ValueType">
 *       &lt;sequence>
 *         &lt;element name="StartCookie" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="StartTime" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="EndCookie" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="EndTime" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HistoricalQueryRangeType", propOrder = {
    "startCookie",
    "startTime",
    "endCookie",
    "endTime"
})
public class HistoricalQueryRangeType
    extends ValueType
{

    // These fields are primitives, so they start at 0. If an element is missing on unmarshal, its
    // field stays 0, which cannot be told apart from an explicit 0. The four elements follow any
    // ValueType content in the order StartCookie, StartTime, EndCookie, EndTime. The cookies are
    // int and the times are long, matching xs:int and xs:long.
    @XmlElement(name = "StartCookie")
    protected int startCookie;
    @XmlElement(name = "StartTime")
    protected long startTime;
    @XmlElement(name = "EndCookie")
    protected int endCookie;
    @XmlElement(name = "EndTime")
    protected long endTime;

    /**
     * Gets the value of the startCookie property.
     * 
     */
    public int getStartCookie() {
        return startCookie;
    }

    /**
     * Sets the value of the startCookie property.
     * 
     */
    public void setStartCookie(int value) {
        this.startCookie = value;
    }

    /**
     * Returns true if startCookie is set.
     * 
     */
    public boolean isSetStartCookie() {
        // This always returns true because a primitive cannot be absent. It cannot detect a
        // missing StartCookie. The same holds for the other three isSet methods.
        return true;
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
     * Returns true if startTime is set.
     * 
     */
    public boolean isSetStartTime() {
        return true;
    }

    /**
     * Gets the value of the endCookie property.
     * 
     */
    public int getEndCookie() {
        return endCookie;
    }

    /**
     * Sets the value of the endCookie property.
     * 
     */
    public void setEndCookie(int value) {
        this.endCookie = value;
    }

    /**
     * Returns true if endCookie is set.
     * 
     */
    public boolean isSetEndCookie() {
        return true;
    }

    /**
     * Gets the value of the endTime property.
     * 
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * Sets the value of the endTime property.
     * 
     */
    public void setEndTime(long value) {
        this.endTime = value;
    }

    /**
     * Returns true if endTime is set.
     * 
     */
    public boolean isSetEndTime() {
        return true;
    }

}
