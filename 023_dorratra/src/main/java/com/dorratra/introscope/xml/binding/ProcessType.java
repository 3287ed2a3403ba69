package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java-Klassendefinition für ProcessType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessType", propOrder = {
    "domainName",
    "hostSegment",
    "processSegment",
    "idSegment"
})
public class ProcessType {

    // propOrder fixes the written order: DomainName, HostSegment, ProcessSegment, IDSegment.
    // Reordering propOrder changes the output document; reordering these field declarations does
    // not.
    @XmlElement(name = "DomainName")
    protected String domainName;
    @XmlElement(name = "HostSegment")
    protected String hostSegment;
    @XmlElement(name = "ProcessSegment")
    protected String processSegment;
    // The element is named IDSegment and the accessors are getIDSegment and setIDSegment, but
    // propOrder refers to the field name idSegment. A rename has to keep the annotation, propOrder
    // and accessors consistent separately.
    @XmlElement(name = "IDSegment")
    protected String idSegment;

    /**
     * Ruft den Wert der domainName-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDomainName() {
        return domainName;
    }

    /**
     * Legt den Wert der domainName-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDomainName(String value) {
        this.domainName = value;
    }

    /**
     * Legt fest, ob die Eigenschaft "domainName" gesetzt ist.
     * 
     * @return
     *     wenn der Wert für diesen Parameter != null zurückgegeben wird, ist der Wert true, sonst wird false zurückgegeben
     */
    public boolean isSetDomainName() {
        // The four segments are independent. Any of them may be null, and this class does not
        // require them to be set together or checks their contents.
        return (this.domainName!= null);
    }

    /**
     * Ruft den Wert der hostSegment-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHostSegment() {
        return hostSegment;
    }

    /**
     * Legt den Wert der hostSegment-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHostSegment(String value) {
        this.hostSegment = value;
    }

    /**
     * Legt fest, ob die Eigenschaft "hostSegment" gesetzt ist.
     * 
     * @return
     *     wenn der Wert für diesen Parameter != null zurückgegeben wird, ist der Wert true, sonst wird false zurückgegeben
     */
    public boolean isSetHostSegment() {
        return (this.hostSegment!= null);
    }

    /**
     * Ruft den Wert der processSegment-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProcessSegment() {
        return processSegment;
    }

    /**
     * Legt den Wert der processSegment-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProcessSegment(String value) {
        this.processSegment = value;
    }

    /**
     * Legt fest, ob die Eigenschaft "processSegment" gesetzt ist.
     * 
     * @return
     *     wenn der Wert für diesen Parameter != null zurückgegeben wird, ist der Wert true, sonst wird false zurückgegeben
     */
    public boolean isSetProcessSegment() {
        return (this.processSegment!= null);
    }

    /**
     * Ruft den Wert der idSegment-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIDSegment() {
        return idSegment;
    }

    /**
     * Legt den Wert der idSegment-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIDSegment(String value) {
        this.idSegment = value;
    }

    /**
     * Legt fest, ob die Eigenschaft "idSegment" gesetzt ist.
     * 
     * @return
     *     wenn der Wert für diesen Parameter != null zurückgegeben wird, ist der Wert true, sonst wird false zurückgegeben
     */
    public boolean isSetIDSegment() {
        return (this.idSegment!= null);
    }

}
