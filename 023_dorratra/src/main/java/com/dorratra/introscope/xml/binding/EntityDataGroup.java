package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *         This is a type used for holding entity definitions.
 *        
 * 
 * <p>Java class for EntityDataGroup complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="EntityDataGroup">
 *   &lt;complexContent>
 *     &lt;extension base="DataGroupType">
 *       &lt;sequence>
 *         &lt;element name="Entity" type="EntityType" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EntityDataGroup", propOrder = {
    "entity"
})
public class EntityDataGroup
    extends DataGroupType
{

    // The element is optional and repeatable. EntityType is abstract, so every entry is an
    // instance of one of its subclasses.
    @XmlElement(name = "Entity")
    protected List<EntityType> entity;

    /**
     * Gets the value of the entity property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the entity property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getEntity().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EntityType }
     * 
     * 
     */
    public List<EntityType> getEntity() {
        // Created on first access, so getEntity().add(...) works on a fresh object, and this never
        // returns null.
        if (entity == null) {
            entity = new ArrayList<EntityType>();
        }
        return this.entity;
    }

    /**
     * Gets whether the entity property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetEntity() {
        // Both an empty list and null report false, so a group read with no Entity elements looks
        // unset.
        return ((this.entity!= null)&&(!this.entity.isEmpty()));
    }

    /**
     * Unsets the entity property.
     * 
     */
    public void unsetEntity() {
        // Lists obtained earlier stay valid but are detached; the next getEntity call returns a
        // new empty list.
        this.entity = null;
    }

}
