package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds configuration data for Individual Events test.
 * 
 * <p>Java class for IndividualEventsTypeType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="IndividualEventsTypeType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ThrowExceptionType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="CatchExceptionType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IndividualEventsTypeType", propOrder = {
    "throwExceptionType",
    "catchExceptionType"
})
public class IndividualEventsTypeType {

    // Both strings are required by the schema, ThrowExceptionType first and then
    // CatchExceptionType. They are stored exactly as given and are null until set or unmarshalled.
    @XmlElement(name = "ThrowExceptionType")
    protected String throwExceptionType;
    @XmlElement(name = "CatchExceptionType")
    protected String catchExceptionType;

    /**
     * Gets the value of the throwExceptionType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getThrowExceptionType() {
        return throwExceptionType;
    }

    /**
     * Sets the value of the throwExceptionType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setThrowExceptionType(String value) {
        this.throwExceptionType = value;
    }

    /**
     * Returns true if throwExceptionType is set.
     * 
     */
    public boolean isSetThrowExceptionType() {
        // Set means non-null. An unset value omits the element on marshal.
        return (this.throwExceptionType!= null);
    }

    /**
     * Gets the value of the catchExceptionType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCatchExceptionType() {
        return catchExceptionType;
    }

    /**
     * Sets the value of the catchExceptionType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCatchExceptionType(String value) {
        this.catchExceptionType = value;
    }

    /**
     * Returns true if catchExceptionType is set.
     * 
     */
    public boolean isSetCatchExceptionType() {
        // Set means non-null. This is independent of throwExceptionType.
        return (this.catchExceptionType!= null);
    }

}
