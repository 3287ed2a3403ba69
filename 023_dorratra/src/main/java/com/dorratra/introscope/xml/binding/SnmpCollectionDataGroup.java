package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SnmpCollectionDataGroup complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="SnmpCollectionDataGroup">
 *   &lt;complexContent>
 *     &lt;extension base="{}DataGroupType">
 *       &lt;sequence>
 *         &lt;element name="SnmpCollection" type="{}SnmpCollectionType" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SnmpCollectionDataGroup", propOrder = {
    "snmpCollection"
})
public class SnmpCollectionDataGroup
    extends DataGroupType
{

    // Holds zero or more SnmpCollection elements, written after whatever DataGroupType
    // contributes.
    @XmlElement(name = "SnmpCollection")
    protected List<SnmpCollectionType> snmpCollection;

    /**
     * Gets the value of the snmpCollection property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the snmpCollection property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSnmpCollection().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SnmpCollectionType }
     * 
     * 
     */
    public List<SnmpCollectionType> getSnmpCollection() {
        // Created lazily, so this getter never returns null. There is no setter; callers edit this
        // live list.
        if (snmpCollection == null) {
            snmpCollection = new ArrayList<SnmpCollectionType>();
        }
        return this.snmpCollection;
    }

    /**
     * Gets the value of the snmpCollection property.
     * 
     * @return
     *     true if and only if the list is non null and not empty
     */
    public boolean isSetSnmpCollection() {
        // An empty list and null both count as unset.
        return ((this.snmpCollection!= null)&&(!this.snmpCollection.isEmpty()));
    }

    // Drops the list. A later getSnmpCollection returns a new empty list, and references obtained
    // earlier no longer affect this object.
    public void unsetSnmpCollection() {
        this.snmpCollection = null;
    }

}
