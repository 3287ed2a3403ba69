package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="rubyPointer" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="rbPointer" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="rtPointer" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="rpPointer" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="rbcPointer" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="rtcPointer" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="rubyText" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="rbspanPointer" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="selector" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute ref="{http://www.w3.org/XML/1998/namespace}base"/>
 *       &lt;attribute ref="{http://www.w3.org/XML/1998/namespace}lang"/>
 *       &lt;attribute ref="{http://www.w3.org/XML/1998/namespace}space"/>
 *       &lt;attribute ref="{http://www.w3.org/XML/1998/namespace}id"/>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "rubyRule", namespace = "http://www.w3.org/2005/11/its")
public class RubyRule {

    /**
     * Field access: JAXB reads and writes these fields directly, never through the accessors
     * below. Logic added to a getter or setter does not run during marshalling or unmarshalling.
     * The name in each annotation, not the field name, decides what appears in the XML.
     */
    @XmlAttribute(name = "rubyPointer")
    protected String rubyPointer;
    /**
     * None of the ...Pointer attributes or rubyText has an adapter, so their text is kept exactly
     * as the parser delivers it, inner spacing included.
     */
    @XmlAttribute(name = "rbPointer")
    protected String rbPointer;
    @XmlAttribute(name = "rtPointer")
    protected String rtPointer;
    @XmlAttribute(name = "rpPointer")
    protected String rpPointer;
    @XmlAttribute(name = "rbcPointer")
    protected String rbcPointer;
    @XmlAttribute(name = "rtcPointer")
    protected String rtcPointer;
    @XmlAttribute(name = "rubyText")
    protected String rubyText;
    @XmlAttribute(name = "rbspanPointer")
    protected String rbspanPointer;
    /**
     * required = true marks the attribute as mandatory in the schema model only. Without schema
     * validation, an input lacking selector still unmarshals and leaves this field null, and
     * setSelector(null) is accepted. Check isSetSelector before use.
     */
    @XmlAttribute(name = "selector", required = true)
    protected String selector;
    @XmlAttribute(name = "base", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlSchemaType(name = "anyURI")
    protected String base;
    @XmlAttribute(name = "lang", namespace = "http://www.w3.org/XML/1998/namespace")
    protected String lang;
    /**
     * CollapsedStringAdapter acts on read: it strips leading and trailing whitespace and turns
     * inner runs of whitespace into one space, so "  a   b " is read as "a b". On write the string
     * goes out unchanged, so a value passed to setSpace is not collapsed.
     */
    @XmlAttribute(name = "space", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String space;
    @XmlAttribute(name = "id", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;

    /**
     * Gets the value of the rubyPointer property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRubyPointer() {
        return rubyPointer;
    }

    /**
     * Sets the value of the rubyPointer property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRubyPointer(String value) {
        // Stores the value as given. Passing null clears the attribute, so it is left out when
        // marshalled and isSetRubyPointer turns false.
        this.rubyPointer = value;
    }

    /**
     * Gets the value of the rubyPointer property.
     * 
     * @return
     *     true if and only if the value is non null
     */
    public boolean isSetRubyPointer() {
        // A null check only, so an empty string counts as set. Every isSet method in this class
        // follows the same rule.
        return (this.rubyPointer!= null);
    }

    /**
     * Gets the value of the rbPointer property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRbPointer() {
        return rbPointer;
    }

    /**
     * Sets the value of the rbPointer property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRbPointer(String value) {
        this.rbPointer = value;
    }

    /**
     * Gets the value of the rbPointer property.
     * 
     * @return
     *     true if and only if the value is non null
     */
    public boolean isSetRbPointer() {
        return (this.rbPointer!= null);
    }

    /**
     * Gets the value of the rtPointer property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRtPointer() {
        return rtPointer;
    }

    /**
     * Sets the value of the rtPointer property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRtPointer(String value) {
        this.rtPointer = value;
    }

    /**
     * Gets the value of the rtPointer property.
     * 
     * @return
     *     true if and only if the value is non null
     */
    public boolean isSetRtPointer() {
        return (this.rtPointer!= null);
    }

    /**
     * Gets the value of the rpPointer property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRpPointer() {
        return rpPointer;
    }

    /**
     * Sets the value of the rpPointer property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRpPointer(String value) {
        this.rpPointer = value;
    }

    /**
     * Gets the value of the rpPointer property.
     * 
     * @return
     *     true if and only if the value is non null
     */
    public boolean isSetRpPointer() {
        return (this.rpPointer!= null);
    }

    /**
     * Gets the value of the rbcPointer property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRbcPointer() {
        return rbcPointer;
    }

    /**
     * Sets the value of the rbcPointer property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRbcPointer(String value) {
        this.rbcPointer = value;
    }

    /**
     * Gets the value of the rbcPointer property.
     * 
     * @return
     *     true if and only if the value is non null
     */
    public boolean isSetRbcPointer() {
        return (this.rbcPointer!= null);
    }

    /**
     * Gets the value of the rtcPointer property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRtcPointer() {
        return rtcPointer;
    }

    /**
     * Sets the value of the rtcPointer property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRtcPointer(String value) {
        this.rtcPointer = value;
    }

    /**
     * Gets the value of the rtcPointer property.
     * 
     * @return
     *     true if and only if the value is non null
     */
    public boolean isSetRtcPointer() {
        return (this.rtcPointer!= null);
    }

    /**
     * Gets the value of the rubyText property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRubyText() {
        return rubyText;
    }

    /**
     * Sets the value of the rubyText property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRubyText(String value) {
        this.rubyText = value;
    }

    /**
     * Gets the value of the rubyText property.
     * 
     * @return
     *     true if and only if the value is non null
     */
    public boolean isSetRubyText() {
        return (this.rubyText!= null);
    }

    /**
     * Gets the value of the rbspanPointer property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRbspanPointer() {
        return rbspanPointer;
    }

    /**
     * Sets the value of the rbspanPointer property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRbspanPointer(String value) {
        this.rbspanPointer = value;
    }

    /**
     * Gets the value of the rbspanPointer property.
     * 
     * @return
     *     true if and only if the value is non null
     */
    public boolean isSetRbspanPointer() {
        return (this.rbspanPointer!= null);
    }

    /**
     * Gets the value of the selector property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSelector() {
        // Can return null even though the attribute is required; see the field.
        return selector;
    }

    /**
     * Sets the value of the selector property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSelector(String value) {
        this.selector = value;
    }

    /**
     * Gets the value of the selector property.
     * 
     * @return
     *     true if and only if the value is non null
     */
    public boolean isSetSelector() {
        return (this.selector!= null);
    }

    /**
     * Gets the value of the base property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBase() {
        return base;
    }

    /**
     * Sets the value of the base property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBase(String value) {
        this.base = value;
    }

    /**
     * Gets the value of the base property.
     * 
     * @return
     *     true if and only if the value is non null
     */
    public boolean isSetBase() {
        return (this.base!= null);
    }

    /**
     * Gets the value of the lang property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLang() {
        return lang;
    }

    /**
     * Sets the value of the lang property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLang(String value) {
        this.lang = value;
    }

    /**
     * Gets the value of the lang property.
     * 
     * @return
     *     true if and only if the value is non null
     */
    public boolean isSetLang() {
        return (this.lang!= null);
    }

    /**
     * Gets the value of the space property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSpace() {
        return space;
    }

    /**
     * Sets the value of the space property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSpace(String value) {
        this.space = value;
    }

    /**
     * Gets the value of the space property.
     * 
     * @return
     *     true if and only if the value is non null
     */
    public boolean isSetSpace() {
        return (this.space!= null);
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        // Stored as given. Unlike unmarshalling, nothing collapses the value here, and nothing
        // checks it against other ids in the document.
        this.id = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     true if and only if the value is non null
     */
    public boolean isSetId() {
        return (this.id!= null);
    }

}
