package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Sequence of Rb's.<p>Java-Klassendefinition für rbc.content complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rbc.content", namespace = "http://www.w3.org/2005/11/its", propOrder = {
    "rb"
})
@XmlSeeAlso({
    // Listing Rbc here means a JAXB context built from this type also knows the subclass and can
    // read and write it.
    Rbc.class
})
public class RbcContent {

    // The element name defaults to the field name rb. required=true is schema metadata only, so a
    // null or empty list still marshals and simply writes no rb elements.
    @XmlElement(namespace = "http://www.w3.org/2005/11/its", required = true)
    protected List<Rb> rb;

    /**
     * Gets the value of the rb property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the rb property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRb().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Rb }
     * 
     * 
     */
    public List<Rb> getRb() {
        // Lazy creation means callers never get null. Calling the getter alone does not make
        // isSetRb true.
        if (rb == null) {
            rb = new ArrayList<Rb>();
        }
        return this.rb;
    }

    /**
     * Legt fest, ob die Eigenschaft "rb" gesetzt ist.
     * 
     * @return
     *     true, wenn die Liste nicht null und nicht leer ist, sonst false
     */
    public boolean isSetRb() {
        return ((this.rb!= null)&&(!this.rb.isEmpty()));
    }

    /**
     * Entfernt den Wert des rb-Elements.
     * 
     */
    public void unsetRb() {
        // This detaches the current list. Items later added to a list returned earlier are not
        // marshalled.
        this.rb = null;
    }

}
