package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * 
 *         This is the definition of an entity.
 *               
 * 
 * <p>Java class for EntityType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="EntityType">
 *   &lt;complexContent>
 *     &lt;extension base="ElementType">
 *       &lt;sequence>
 *         &lt;element name="Label" type="TranslatableTextType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="composite" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="category" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EntityType", propOrder = {
    "label"
})
@XmlSeeAlso({
    // Same subclass registration as in ElementType. An entity subclass missing here is not known
    // to a context built from EntityType alone.
    CEType.class,
    BackendCallGroupByFEType.class,
    BSType.class,
    AnyAgentType.class,
    BTType.class,
    SocketCallByFEType.class,
    FrontendHealthType.class,
    SocketGroupByFEType.class,
    FrontendType.class,
    BackendCallByFEType.class,
    BTCType.class
})
public abstract class EntityType
    extends ElementType
{

    // The schema requires at least one Label entry. Labels are held in their own list, beside the
    // inherited Name and Description lists.
    @XmlElement(name = "Label", required = true)
    protected List<TranslatableTextType> label;
    // The Boolean wrapper keeps an absent attribute as null, and isComposite maps that null to
    // false.
    @XmlAttribute(name = "composite")
    protected Boolean composite;
    // Collapsed on read: leading and trailing whitespace is removed and inner runs become a single
    // space.
    @XmlAttribute(name = "category")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String category;

    /**
     * Gets the value of the label property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the label property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLabel().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TranslatableTextType }
     * 
     * 
     */
    public List<TranslatableTextType> getLabel() {
        if (label == null) {
            label = new ArrayList<TranslatableTextType>();
        }
        return this.label;
    }

    /**
     * Gets whether the label property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetLabel() {
        return ((this.label!= null)&&(!this.label.isEmpty()));
    }

    /**
     * Unsets the label property.
     * 
     */
    public void unsetLabel() {
        this.label = null;
    }

    /**
     * Gets the value of the composite property; <tt>false</tt> if it is not set.
     * 
     */
    public boolean isComposite() {
        // Both null and FALSE give false here, so use isSetComposite to tell an absent attribute
        // from an explicit false.
        return (this.composite != null) && this.composite;
    }

    /**
     * Sets the value of the composite property.
     * 
     */
    public void setComposite(boolean value) {
        // This setter takes a primitive, so it can never clear the value; use unsetComposite for
        // that.
        this.composite = value;
    }

    /**
     * Gets whether the composite property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetComposite() {
        return (this.composite!= null);
    }

    /**
     * Unsets the composite property.
     * 
     */
    public void unsetComposite() {
        this.composite = null;
    }

    /**
     * Gets the value of the category property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCategory() {
        return category;
    }

    /**
     * Sets the value of the category property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCategory(String value) {
        this.category = value;
    }

    /**
     * Gets whether the category property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetCategory() {
        return (this.category!= null);
    }

}
