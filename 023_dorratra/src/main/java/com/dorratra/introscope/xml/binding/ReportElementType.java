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
 * Report element.<p>Java-Klassendefinition für ReportElementType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReportElementType", propOrder = {
    "useMGNameAsTitle",
    "title",
    "description",
    "metricGroupingID",
    "attributes"
})
@XmlSeeAlso({
    // Naming this subclass lets a context built from this type marshal and read
    // SmartReportTemplateType.Defaults as well.
    SmartReportTemplateType.Defaults.class
})
public class ReportElementType {

    // This is Boolean, not boolean, so null means the element is absent. isUseMGNameAsTitle
    // returns the object itself, so unboxing it in a condition throws NullPointerException when
    // unset.
    @XmlElement(name = "UseMGNameAsTitle")
    protected Boolean useMGNameAsTitle;
    // Title is required by the schema and may repeat. The required flag is not enforced when
    // marshalling, so an empty list writes no Title element at all.
    @XmlElement(name = "Title", required = true)
    protected List<TranslatableTextType> title;
    @XmlElement(name = "Description")
    protected List<TranslatableTextType> description;
    // Elements are written in propOrder order, which puts MetricGroupingID after the description
    // entries and before Attributes.
    @XmlElement(name = "MetricGroupingID")
    protected MetricGroupingIDType metricGroupingID;
    @XmlElement(name = "Attributes")
    protected AttributesType attributes;
    // type is an attribute, so it is not listed in propOrder, which covers elements only.
    @XmlAttribute(name = "type")
    protected String type;

    /**
     * Ruft den Wert der useMGNameAsTitle-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isUseMGNameAsTitle() {
        // This can return null. Callers needing a plain boolean must check isSetUseMGNameAsTitle
        // first.
        return useMGNameAsTitle;
    }

    /**
     * Legt den Wert der useMGNameAsTitle-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setUseMGNameAsTitle(Boolean value) {
        this.useMGNameAsTitle = value;
    }

    /**
     * Legt fest, ob die Eigenschaft "useMGNameAsTitle" gesetzt ist.
     * 
     * @return
     *     wenn der Wert für diesen Parameter != null zurückgegeben wird, ist der Wert true, sonst wird false zurückgegeben
     */
    public boolean isSetUseMGNameAsTitle() {
        return (this.useMGNameAsTitle!= null);
    }

    /**
     * Gets the value of the title property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the title property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTitle().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TranslatableTextType }
     * 
     * 
     */
    public List<TranslatableTextType> getTitle() {
        // Lazy creation means callers never get null. isSetTitle stays false until an item is
        // added.
        if (title == null) {
            title = new ArrayList<TranslatableTextType>();
        }
        return this.title;
    }

    /**
     * Legt fest, ob die Eigenschaft "title" gesetzt ist.
     * 
     * @return
     *     true, wenn die Liste nicht null und nicht leer ist, sonst false
     */
    public boolean isSetTitle() {
        // A list that exists but is empty counts as unset, even after the getter has created it.
        return ((this.title!= null)&&(!this.title.isEmpty()));
    }

    /**
     * Entfernt den Wert des title-Elements.
     * 
     */
    public void unsetTitle() {
        // This detaches the current list. Titles later added to a list returned earlier are not
        // marshalled.
        this.title = null;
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
        if (description == null) {
            description = new ArrayList<TranslatableTextType>();
        }
        return this.description;
    }

    /**
     * Legt fest, ob die Eigenschaft "description" gesetzt ist.
     * 
     * @return
     *     true, wenn die Liste nicht null und nicht leer ist, sonst false
     */
    public boolean isSetDescription() {
        return ((this.description!= null)&&(!this.description.isEmpty()));
    }

    /**
     * Entfernt den Wert des description-Elements.
     * 
     */
    public void unsetDescription() {
        this.description = null;
    }

    /**
     * Ruft den Wert der metricGroupingID-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link MetricGroupingIDType }
     *     
     */
    public MetricGroupingIDType getMetricGroupingID() {
        return metricGroupingID;
    }

    /**
     * Legt den Wert der metricGroupingID-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link MetricGroupingIDType }
     *     
     */
    public void setMetricGroupingID(MetricGroupingIDType value) {
        this.metricGroupingID = value;
    }

    /**
     * Legt fest, ob die Eigenschaft "metricGroupingID" gesetzt ist.
     * 
     * @return
     *     wenn der Wert für diesen Parameter != null zurückgegeben wird, ist der Wert true, sonst wird false zurückgegeben
     */
    public boolean isSetMetricGroupingID() {
        return (this.metricGroupingID!= null);
    }

    /**
     * Ruft den Wert der attributes-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link AttributesType }
     *     
     */
    public AttributesType getAttributes() {
        return attributes;
    }

    /**
     * Legt den Wert der attributes-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link AttributesType }
     *     
     */
    public void setAttributes(AttributesType value) {
        this.attributes = value;
    }

    /**
     * Legt fest, ob die Eigenschaft "attributes" gesetzt ist.
     * 
     * @return
     *     wenn der Wert für diesen Parameter != null zurückgegeben wird, ist der Wert true, sonst wird false zurückgegeben
     */
    public boolean isSetAttributes() {
        return (this.attributes!= null);
    }

    /**
     * Ruft den Wert der type-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getType() {
        return type;
    }

    /**
     * Legt den Wert der type-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Legt fest, ob die Eigenschaft "type" gesetzt ist.
     * 
     * @return
     *     wenn der Wert für diesen Parameter != null zurückgegeben wird, ist der Wert true, sonst wird false zurückgegeben
     */
    public boolean isSetType() {
        return (this.type!= null);
    }

}
