package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for AttributesType complex type.</p>
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p/>
 * <pre>
 * <complexType name=&quot;AttributesType&quot;>
 *   &lt;complexContent>
 *     &lt;restriction base=&quot;{http://www.w3.org/2001/XMLSchema}anyType&quot;>
 *       &lt;sequence>
 *         &lt;element name=&quot;Attr&quot; maxOccurs=&quot;unbounded&quot; minOccurs=&quot;0&quot;>
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base=&quot;{http://www.w3.org/2001/XMLSchema}anyType&quot;>
 *                 &lt;sequence>
 *                   &lt;element name=&quot;AttrVal&quot; type=&quot;{}TranslatableTextType&quot; maxOccurs=&quot;unbounded&quot;/>
 *                 &lt;/sequence>
 *                 &lt;attribute name=&quot;name&quot; use=&quot;required&quot; type=&quot;{http://www.w3.org/2001/XMLSchema}NCName&quot; />
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributesType", propOrder = {
        "attr"
})
public class AttributesType {

    // Attr entries keep their document order, and the schema allows none at all.
    @XmlElement(name = "Attr")
    protected List<Attr> attr;

    /**
     * Gets the value of the attr property.
     * <p/>
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the attr property.</p>
     * <p/>
     * <p>For example, to add a new item, do as follows:</p>
     * <pre>
     *    getAttr().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p>Objects of the following type(s) are allowed in the list
     * {@link AttributesType.Attr }
     */
    public List<Attr> getAttr() {
        // The list is created on first access so entries can be added through the returned
        // reference.
        if (attr == null) {
            attr = new ArrayList<Attr>();
        }
        return this.attr;
    }

    /**
     * Returns true if Attr is set.
     */
    public boolean isSetAttr() {
        // An empty list counts as unset, the same as a null one.
        return ((this.attr != null) && (!this.attr.isEmpty()));
    }

    /**
     * Unsets the Attr value for this AttributesType instance.
     */
    public void unsetAttr() {
        // Earlier returned references stop affecting this object, and the next getAttr call
        // creates a new empty list.
        this.attr = null;
    }


    /**
     * <p>Java class for anonymous complex type.</p>
     * <p/>
     * <p>The following schema fragment specifies the expected content contained within this class.</p>
     * <p/>
     * <pre>
     * <complexType>
     *   &lt;complexContent>
     *     &lt;restriction base=&quot;{http://www.w3.org/2001/XMLSchema}anyType&quot;>
     *       &lt;sequence>
     *         &lt;element name=&quot;AttrVal&quot; type=&quot;{}TranslatableTextType&quot; maxOccurs=&quot;unbounded&quot;/>
     *       &lt;/sequence>
     *       &lt;attribute name=&quot;name&quot; use=&quot;required&quot; type=&quot;{http://www.w3.org/2001/XMLSchema}NCName&quot; />
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "attrVal"
    })
    public static class Attr {

        // The schema requires at least one AttrVal per Attr. This list, too, is created lazily and
        // may be left empty by callers.
        @XmlElement(name = "AttrVal", required = true)
        protected List<TranslatableTextType> attrVal;
        // On unmarshal the adapter trims the name and collapses inner whitespace runs to one
        // space, so "  a  b " becomes "a b".
        @XmlAttribute(name = "name", required = true)
        @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
        @XmlSchemaType(name = "NCName")
        protected String name;

        /**
         * Gets the value of the attrVal property.
         * <p/>
         * <p>This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the attrVal property.</p>
         * <p/>
         * <p>For example, to add a new item, do as follows:</p>
         * <pre>
         *    getAttrVal().add(newItem);
         * </pre>
         * <p/>
         * <p/>
         * <p>Objects of the following type(s) are allowed in the list
         * {@link TranslatableTextType }
         */
        public List<TranslatableTextType> getAttrVal() {
            // The list is created on first access so values can be added through the returned
            // reference.
            if (attrVal == null) {
                attrVal = new ArrayList<TranslatableTextType>();
            }
            return this.attrVal;
        }

        /**
         * Returns true if AttrVal is set.
         */
        public boolean isSetAttrVal() {
            // An empty list counts as unset, even though the schema asks for at least one value.
            return ((this.attrVal != null) && (!this.attrVal.isEmpty()));
        }

        /**
         * Unsets the AttrVal value for this Attr instance.
         */
        public void unsetAttrVal() {
            // Earlier returned references stop affecting this Attr, and the next getter call
            // creates a new empty list.
            this.attrVal = null;
        }

        /**
         * Gets the value of the name property.
         */
        public String getName() {
            return name;
        }

        /**
         * Sets the value of the name property.
         */
        public void setName(String value) {
            // The value is stored as given; whitespace collapsing applies only when unmarshalling,
            // and NCName form is not checked here.
            this.name = value;
        }

        /**
         * Returns true if Name is set.
         */
        public boolean isSetName() {
            // Only null counts as unset; the schema requires this attribute.
            return (this.name != null);
        }

    }

}
