package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds a required Name attribute, an optional Value element and any number of TextValue elements,
 * written after Value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WidgetPropertyType", propOrder = {
    "value",
    "textValue"
})
public class WidgetPropertyType {

    @XmlElement(name = "Value")
    protected ValueType value;
    @XmlElement(name = "TextValue")
    protected List<TranslatableTextType> textValue;
    // required is schema metadata only; a null name is not rejected here and the attribute is then
    // left out.
    @XmlAttribute(name = "Name", required = true)
    protected String name;

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link ValueType }
     *     
     */
    public ValueType getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link ValueType }
     *     
     */
    public void setValue(ValueType value) {
        this.value = value;
    }

    // Presence means a non-null ValueType; setting null removes the Value element.
    public boolean isSetValue() {
        return (this.value!= null);
    }

    /**
     * Gets the value of the textValue property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the textValue property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTextValue().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TranslatableTextType }
     * 
     * 
     */
    public List<TranslatableTextType> getTextValue() {
        // The list is created lazily so callers can always add to it without a null check.
        if (textValue == null) {
            textValue = new ArrayList<TranslatableTextType>();
        }
        return this.textValue;
    }

    // An empty list reports unset, the same as null, so no TextValue element is written.
    public boolean isSetTextValue() {
        return ((this.textValue!= null)&&(!this.textValue.isEmpty()));
    }

    // Any list obtained earlier is no longer attached. Changes to it are not marshalled, and the
    // next getter call creates a new one.
    public void unsetTextValue() {
        this.textValue = null;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    // Non-null counts as set, matching the other presence checks.
    public boolean isSetName() {
        return (this.name!= null);
    }

}
