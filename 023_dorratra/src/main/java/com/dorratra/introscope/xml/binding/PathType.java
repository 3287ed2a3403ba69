package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java-Klassendefinition für PathType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PathType", propOrder = {
    "resource"
})
public class PathType {

    // Field access means JAXB reads and writes this field directly, not through the accessors. The
    // XML name stays Resource if the field is renamed, but propOrder lists field names and must be
    // updated with it.
    @XmlElement(name = "Resource")
    protected String resource;

    /**
     * Ruft den Wert der resource-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getResource() {
        return resource;
    }

    /**
     * Legt den Wert der resource-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setResource(String value) {
        this.resource = value;
    }

    /**
     * Legt fest, ob die Eigenschaft "resource" gesetzt ist.
     * 
     * @return
     *     wenn der Wert für diesen Parameter != null zurückgegeben wird, ist der Wert true, sonst wird false zurückgegeben
     */
    public boolean isSetResource() {
        // Only null counts as unset. An empty string is still set and is still written as a
        // Resource element.
        return (this.resource!= null);
    }

}
