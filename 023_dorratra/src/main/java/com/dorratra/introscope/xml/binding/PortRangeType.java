package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java-Klassendefinition für PortRangeType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PortRangeType", propOrder = {
    "startPort",
    "endPort"
})
public class PortRangeType {

    // These are primitive ints, so a missing StartPort or EndPort reads as 0 and cannot be told
    // apart from an explicit 0. Both elements are always written.
    @XmlElement(name = "StartPort")
    protected int startPort;
    @XmlElement(name = "EndPort")
    protected int endPort;

    /**
     * Ruft den Wert der startPort-Eigenschaft ab.
     * 
     */
    public int getStartPort() {
        return startPort;
    }

    /**
     * Legt den Wert der startPort-Eigenschaft fest.
     * 
     */
    public void setStartPort(int value) {
        this.startPort = value;
    }

    /**
     * Legt fest, ob die Eigenschaft "startPort" gesetzt ist.
     * 
     * @return
     *     immer true
     */
    public boolean isSetStartPort() {
        // This always returns true because an int field can never be null. isSetEndPort behaves
        // the same way.
        return true;
    }

    /**
     * Ruft den Wert der endPort-Eigenschaft ab.
     * 
     */
    public int getEndPort() {
        return endPort;
    }

    /**
     * Legt den Wert der endPort-Eigenschaft fest.
     * 
     */
    public void setEndPort(int value) {
        this.endPort = value;
    }

    /**
     * Legt fest, ob die Eigenschaft "endPort" gesetzt ist.
     * 
     * @return
     *     immer true
     */
    public boolean isSetEndPort() {
        return true;
    }

}
