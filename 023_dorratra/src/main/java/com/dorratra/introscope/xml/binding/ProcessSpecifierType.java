package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java-Klassendefinition für ProcessSpecifierType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessSpecifierType", propOrder = {
    "processSpecifierRegExp"
})
public class ProcessSpecifierType {

    // This is held as a plain string. Nothing in this class compiles or checks it as a pattern, so
    // a malformed expression only surfaces where it is used.
    @XmlElement(name = "ProcessSpecifierRegExp")
    protected String processSpecifierRegExp;

    /**
     * Ruft den Wert der processSpecifierRegExp-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProcessSpecifierRegExp() {
        return processSpecifierRegExp;
    }

    /**
     * Legt den Wert der processSpecifierRegExp-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProcessSpecifierRegExp(String value) {
        this.processSpecifierRegExp = value;
    }

    /**
     * Legt fest, ob die Eigenschaft "processSpecifierRegExp" gesetzt ist.
     * 
     * @return
     *     wenn der Wert für diesen Parameter != null zurückgegeben wird, ist der Wert true, sonst wird false zurückgegeben
     */
    public boolean isSetProcessSpecifierRegExp() {
        // Only null counts as unset. An empty expression is still set and is still written.
        return (this.processSpecifierRegExp!= null);
    }

}
