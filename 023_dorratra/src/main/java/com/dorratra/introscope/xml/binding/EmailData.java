package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *         This is a container element for all data associated to Email type alerts.
 *        
 * 
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="SMTPHost" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="SMTPSender" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="SMTPRecipient" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="SendShortText" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="SendPlainText" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="SubjectText" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="BodyText" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="SMTPPort" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="SMTPUserid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="SMTPPassword" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="SMTPSecureType" type="SMTPSecureTypeEnum" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {

})
@XmlRootElement(name = "EmailData")
public class EmailData {
    // The empty propOrder leaves the element order unspecified in this binding, so output need not
    // follow the sequence in the schema fragment. The three SMTP fields required by the schema
    // start null.
    @XmlElement(name = "SMTPHost", required = true)
    protected String smtpHost;
    @XmlElement(name = "SMTPSender", required = true)
    protected String smtpSender;
    @XmlElement(name = "SMTPRecipient", required = true)
    protected String smtpRecipient;
    // Boolean wrappers keep an absent element as null, distinct from false. isSendShortText and
    // isSendPlainText can therefore return null, and unboxing that result into a boolean throws
    // NullPointerException.
    @XmlElement(name = "SendShortText")
    protected Boolean sendShortText;
    @XmlElement(name = "SendPlainText")
    protected Boolean sendPlainText;
    @XmlElement(name = "SubjectText")
    protected String subjectText;
    @XmlElement(name = "BodyText")
    protected String bodyText;
    // The port is kept as text. Nothing here checks that it is numeric or in range, so converting
    // it is up to the caller.
    @XmlElement(name = "SMTPPort")
    protected String smtpPort;
    @XmlElement(name = "SMTPUserid")
    protected String smtpUserid;
    // Stored and marshalled as plain element text, exactly as set.
    @XmlElement(name = "SMTPPassword")
    protected String smtpPassword;
    // Null when the element is absent. An enum value set here is written out under its XML name.
    @XmlElement(name = "SMTPSecureType")
    protected SMTPSecureTypeEnum smtpSecureType;

    /**
     * Gets the value of the smtpHost property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSMTPHost() {
        return smtpHost;
    }

    /**
     * Sets the value of the smtpHost property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSMTPHost(String value) {
        this.smtpHost = value;
    }

    /**
     * Gets whether the smtpHost property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetSMTPHost() {
        // An empty string counts as set; only null reports false.
        return (this.smtpHost!= null);
    }

    /**
     * Gets the value of the smtpSender property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSMTPSender() {
        return smtpSender;
    }

    /**
     * Sets the value of the smtpSender property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSMTPSender(String value) {
        this.smtpSender = value;
    }

    /**
     * Gets whether the smtpSender property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetSMTPSender() {
        return (this.smtpSender != null);
    }

    /**
     * Gets the value of the smtpRecipient property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSMTPRecipient() {
        return smtpRecipient;
    }

    /**
     * Sets the value of the smtpRecipient property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSMTPRecipient(String value) {
        this.smtpRecipient = value;
    }

    /**
     * Gets whether the smtpRecipient property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetSMTPRecipient() {
        return (this.smtpRecipient!= null);
    }

    /**
     * Gets the value of the sendShortText property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isSendShortText() {
        // May return null, so compare with Boolean.TRUE rather than unboxing.
        return sendShortText;
    }

    /**
     * Sets the value of the sendShortText property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setSendShortText(Boolean value) {
        this.sendShortText = value;
    }

    /**
     * Gets whether the sendShortText property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetSendShortText() {
        return (this.sendShortText!= null);
    }

    /**
     * Gets the value of the sendPlainText property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isSendPlainText() {
        // May return null, just like isSendShortText.
        return sendPlainText;
    }

    /**
     * Sets the value of the sendPlainText property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setSendPlainText(Boolean value) {
        this.sendPlainText = value;
    }

    /**
     * Gets whether the sendPlainText property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetSendPlainText() {
        return (this.sendPlainText!= null);
    }

    /**
     * Gets the value of the subjectText property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSubjectText() {
        return subjectText;
    }

    /**
     * Sets the value of the subjectText property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSubjectText(String value) {
        this.subjectText = value;
    }

    /**
     * Gets whether the subjectText property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetSubjectText() {
        return (this.subjectText!= null);
    }

    /**
     * Gets the value of the bodyText property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBodyText() {
        return bodyText;
    }

    /**
     * Sets the value of the bodyText property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBodyText(String value) {
        this.bodyText = value;
    }

    /**
     * Gets whether the bodyText property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetBodyText() {
        return (this.bodyText!= null);
    }

    /**
     * Gets the value of the smtpPort property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSMTPPort() {
        return smtpPort;
    }

    /**
     * Sets the value of the smtpPort property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSMTPPort(String value) {
        this.smtpPort = value;
    }

    /**
     * Gets whether the smtpPort property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetSMTPPort() {
        return (this.smtpPort != null);
    }

    /**
     * Gets the value of the smtpUserid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSMTPUserid() {
        return smtpUserid;
    }

    /**
     * Sets the value of the smtpUserid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSMTPUserid(String value) {
        this.smtpUserid = value;
    }

    /**
     * Gets whether the smtpUserid property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetSMTPUserid() {
        return (this.smtpUserid!= null);
    }

    /**
     * Gets the value of the smtpPassword property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSMTPPassword() {
        return smtpPassword;
    }

    /**
     * Sets the value of the smtpPassword property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSMTPPassword(String value) {
        this.smtpPassword = value;
    }

    /**
     * Gets whether the smtpPassword property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetSMTPPassword() {
        // Reports true for any non-null value, including an empty string.
        return (this.smtpPassword!= null);
    }

    /**
     * Gets the value of the smtpSecureType property.
     * 
     * @return
     *     possible object is
     *     {@link SMTPSecureTypeEnum }
     *     
     */
    public SMTPSecureTypeEnum getSMTPSecureType() {
        return smtpSecureType;
    }

    /**
     * Sets the value of the smtpSecureType property.
     * 
     * @param value
     *     allowed object is
     *     {@link SMTPSecureTypeEnum }
     *     
     */
    public void setSMTPSecureType(SMTPSecureTypeEnum value) {
        this.smtpSecureType = value;
    }

    /**
     * Gets whether the smtpSecureType property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetSMTPSecureType() {
        return (this.smtpSecureType!= null);
    }

}
