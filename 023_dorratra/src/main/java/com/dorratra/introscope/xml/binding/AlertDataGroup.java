package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AlertDataGroup complex type.</p>
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p/>
 * <pre>
 * <complexType name=&quot;AlertDataGroup&quot;>
 *   &lt;complexContent>
 *     &lt;extension base=&quot;{}DataGroupType&quot;>
 *       &lt;sequence>
 *         &lt;element name=&quot;AlertBase&quot; type=&quot;{}BaseAlertType&quot; minOccurs=&quot;0&quot; maxOccurs=&quot;unbounded&quot;/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlertDataGroup", propOrder = {
        "alertBase"
})
public class AlertDataGroup
        extends DataGroupType {

    // BaseAlertType is abstract, so every item is one of its concrete subclasses, chosen by
    // xsi:type in the XML.
    @XmlElement(name = "AlertBase")
    protected List<BaseAlertType> alertBase;

    /**
     * Gets the value of the alertBase property.
     * <p/>
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the alertBase property.</p>
     * <p/>
     * <p>For example, to add a new item, do as follows:</p>
     * <pre>
     *    getAlertBase().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p>Objects of the following type(s) are allowed in the list
     * {@link BaseAlertType }
     */
    public List<BaseAlertType> getAlertBase() {
        // The list is created on first access so items can be added through the returned
        // reference.
        if (alertBase == null) {
            alertBase = new ArrayList<BaseAlertType>();
        }
        return this.alertBase;
    }

    /**
     * Returns true if AlertBase is set.
     */
    public boolean isSetAlertBase() {
        // An empty list counts as unset, the same as a null one.
        return ((this.alertBase != null) && (!this.alertBase.isEmpty()));
    }

    /**
     * Unsets the AlertBase value for this AlertDataGroup instance.
     */
    public void unsetAlertBase() {
        // Earlier returned references stop affecting this object, and the next getAlertBase call
        // creates a new empty list.
        this.alertBase = null;
    }

}
