package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *         This represents a 'common' element that is found in this system.  It has a descriptive
 *         name and an associated documentation string.
 * 
 *         If definition of an element is profile specific then the optional datatype
 *         is used. Otherwise a default value of "text/plain" is implied.
 *        
 * 
 * <p>Java class for ElementType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ElementType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Name" type="TranslatableTextType" maxOccurs="unbounded"/>
 *         &lt;element name="Description" type="TranslatableTextType" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="IsActive" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="DescriptionContentType" type="{http://www.w3.org/2001/XMLSchema}string" default="text/plain" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ElementType", propOrder = {
    "name",
    "description"
})
@XmlSeeAlso({
    // Listing the subclasses here lets a JAXB context built from this abstract type know them too,
    // so xsi:type values naming them can be read. A new subclass missing from this list is unknown
    // to such a context.
    DashboardType.class,
    SmartReportTemplateType.class,
    ActionType.class,
    UnmonitoredComponentGroupType.class,
    CalculatorType.class,
    ImageType.class,
    BaseMetricGroupingType.class,
    SnmpCollectionType.class,
    EntityType.class,
    BaseAlertType.class,
    ManagementModule.class
})
public abstract class ElementType {

    // The schema requires at least one Name entry, but nothing here enforces it. An empty list
    // marshals with no Name element at all.
    @XmlElement(name = "Name", required = true)
    protected List<TranslatableTextType> name;
    @XmlElement(name = "Description")
    protected List<TranslatableTextType> description;
    // This is a primitive, so a new instance is inactive (false), and isSetIsActive always returns
    // true.
    @XmlAttribute(name = "IsActive", required = true)
    protected boolean isActive;
    @XmlAttribute(name = "DescriptionContentType")
    protected String descriptionContentType;

    /**
     * Gets the value of the name property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the name property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getName().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TranslatableTextType }
     * 
     * 
     */
    public List<TranslatableTextType> getName() {
        // The list is created on first call so callers can add to it directly. After this call
        // alone the field is non-null, but isSetName still returns false.
        if (name == null) {
            name = new ArrayList<TranslatableTextType>();
        }
        return this.name;
    }

    /**
     * Gets whether the name property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetName() {
        // An empty list counts as unset, the same as null.
        return ((this.name!= null)&&(!this.name.isEmpty()));
    }

    /**
     * Unsets the name property.
     * 
     */
    public void unsetName() {
        // Drops the list. A list obtained earlier from getName stays usable but is no longer
        // attached, and the next getName call starts a fresh empty list.
        this.name = null;
    }

    /**
     * Gets the value of the description property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the description property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDescription().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TranslatableTextType }
     * 
     * 
     */
    public List<TranslatableTextType> getDescription() {
        // Same lazy creation as for name: this never returns null.
        if (description == null) {
            description = new ArrayList<TranslatableTextType>();
        }
        return this.description;
    }

    /**
     * Gets whether the description property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetDescription() {
        return ((this.description!= null)&&(!this.description.isEmpty()));
    }

    /**
     * Unsets the description property.
     * 
     */
    public void unsetDescription() {
        // A list obtained earlier is detached and is not marshalled afterwards.
        this.description = null;
    }

    /**
     * Gets the value of the isActive property.
     * 
     */
    public boolean isIsActive() {
        return isActive;
    }

    /**
     * Sets the value of the isActive property.
     * 
     */
    public void setIsActive(boolean value) {
        this.isActive = value;
    }

    /**
     * Gets whether the isActive property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetIsActive() {
        return true;
    }

    /**
     * Gets the value of the descriptionContentType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescriptionContentType() {
        // Falls back to the schema default without storing it. This returns "text/plain" while
        // isSetDescriptionContentType still returns false. Passing null to the setter restores the
        // default.
        if (descriptionContentType == null) {
            return "text/plain";
        } else {
            return descriptionContentType;
        }
    }

    /**
     * Sets the value of the descriptionContentType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescriptionContentType(String value) {
        this.descriptionContentType = value;
    }

    /**
     * Gets whether the descriptionContentType property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetDescriptionContentType() {
        return (this.descriptionContentType!= null);
    }

}
