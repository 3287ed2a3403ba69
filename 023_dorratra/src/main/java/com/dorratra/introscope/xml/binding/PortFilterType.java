package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java-Klassendefinition für PortFilterType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PortFilterType", propOrder = {
    "noFilter",
    "port",
    "portRange"
})
public class PortFilterType {

    // Elements are written in propOrder order: NoFilter, Port, PortRange. Nothing here stops more
    // than one of them being set, and each non-null one is written.
    @XmlElement(name = "NoFilter")
    protected String noFilter;
    // This is Integer rather than int, so a missing Port element stays null and isSetPort can tell
    // it apart from an explicit 0.
    @XmlElement(name = "Port")
    protected Integer port;
    // When this is null, no PortRange element is written. Its start and end values are only
    // reachable through the nested object.
    @XmlElement(name = "PortRange")
    protected PortRangeType portRange;

    /**
     * Ruft den Wert der noFilter-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNoFilter() {
        return noFilter;
    }

    /**
     * Legt den Wert der noFilter-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNoFilter(String value) {
        this.noFilter = value;
    }

    /**
     * Legt fest, ob die Eigenschaft "noFilter" gesetzt ist.
     * 
     * @return
     *     wenn der Wert für diesen Parameter != null zurückgegeben wird, ist der Wert true, sonst wird false zurückgegeben
     */
    public boolean isSetNoFilter() {
        // noFilter counts as set only by being non-null. Its text is not examined here, so any
        // value, including an empty one, marks it as set.
        return (this.noFilter!= null);
    }

    /**
     * Ruft den Wert der port-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getPort() {
        return port;
    }

    /**
     * Legt den Wert der port-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setPort(Integer value) {
        this.port = value;
    }

    /**
     * Legt fest, ob die Eigenschaft "port" gesetzt ist.
     * 
     * @return
     *     wenn der Wert für diesen Parameter != null zurückgegeben wird, ist der Wert true, sonst wird false zurückgegeben
     */
    public boolean isSetPort() {
        return (this.port!= null);
    }

    /**
     * Ruft den Wert der portRange-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link PortRangeType }
     *     
     */
    public PortRangeType getPortRange() {
        return portRange;
    }

    /**
     * Legt den Wert der portRange-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link PortRangeType }
     *     
     */
    public void setPortRange(PortRangeType value) {
        this.portRange = value;
    }

    /**
     * Legt fest, ob die Eigenschaft "portRange" gesetzt ist.
     * 
     * @return
     *     wenn der Wert für diesen Parameter != null zurückgegeben wird, ist der Wert true, sonst wird false zurückgegeben
     */
    public boolean isSetPortRange() {
        return (this.portRange!= null);
    }

}
