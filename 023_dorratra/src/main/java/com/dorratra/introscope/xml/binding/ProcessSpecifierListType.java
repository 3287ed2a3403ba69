package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java-Klassendefinition für ProcessSpecifierListType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessSpecifierListType", propOrder = {
    "processSpecifier"
})
public class ProcessSpecifierListType {

    // Stays null until the getter or unmarshalling creates it. Each list entry is written as one
    // ProcessSpecifier element, in list order.
    @XmlElement(name = "ProcessSpecifier")
    protected List<ProcessSpecifierType> processSpecifier;

    /**
     * Gets the value of the processSpecifier property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the processSpecifier property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProcessSpecifier().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProcessSpecifierType }
     * 
     * 
     */
    public List<ProcessSpecifierType> getProcessSpecifier() {
        // Lazy creation means callers never get null. Calling the getter alone does not make
        // isSetProcessSpecifier true; only adding an item does.
        if (processSpecifier == null) {
            processSpecifier = new ArrayList<ProcessSpecifierType>();
        }
        return this.processSpecifier;
    }

    /**
     * Legt fest, ob die Eigenschaft "processSpecifier" gesetzt ist.
     * 
     * @return
     *     true, wenn die Liste nicht null und nicht leer ist, sonst false
     */
    public boolean isSetProcessSpecifier() {
        return ((this.processSpecifier!= null)&&(!this.processSpecifier.isEmpty()));
    }

    /**
     * Entfernt den Wert des processSpecifier-Elements.
     * 
     */
    public void unsetProcessSpecifier() {
        // This drops the list reference. A list handed out earlier is detached from the object, so
        // items added to it later are not marshalled.
        this.processSpecifier = null;
    }

}
