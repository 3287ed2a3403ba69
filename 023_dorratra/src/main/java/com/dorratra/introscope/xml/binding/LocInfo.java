package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Reusable information resource (only a root element)
 * 
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *       &lt;attGroup ref="{http://www.w3.org/2005/11/its}attrInfoGroup"/>
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "content"
})
@XmlRootElement(name = "locInfo", namespace = "http://www.w3.org/2005/11/its")
public class LocInfo {

    // This field holds the element's text body. It has no adapter, so whitespace in it is kept as
    // written.
    @XmlValue
    protected String content;
    // The next seven attributes are in the ITS namespace. locInfoRef and termInfoRef are anyURI
    // values held as plain Strings, and nothing parses or checks them.
    @XmlAttribute(name = "locInfoRef", namespace = "http://www.w3.org/2005/11/its")
    @XmlSchemaType(name = "anyURI")
    protected String locInfoRef;
    // CollapsedStringAdapter trims this value and turns inner whitespace runs into single spaces
    // on unmarshal. For example, " a   b " becomes "a b". dir, translate, term, space and id use
    // the same adapter.
    @XmlAttribute(name = "locInfoType", namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String locInfoType;
    // This attribute shares its name with the root element locInfo but is stored separately from
    // the body text. It has no adapter, so its whitespace is kept.
    @XmlAttribute(name = "locInfo", namespace = "http://www.w3.org/2005/11/its")
    protected String locInfo;
    @XmlAttribute(name = "dir", namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String dir;
    @XmlAttribute(name = "translate", namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String translate;
    @XmlAttribute(name = "termInfoRef", namespace = "http://www.w3.org/2005/11/its")
    @XmlSchemaType(name = "anyURI")
    protected String termInfoRef;
    @XmlAttribute(name = "term", namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String term;
    // The last four attributes are in the xml namespace and marshal as xml:base, xml:lang,
    // xml:space and xml:id. lang has no adapter, so its whitespace is kept.
    @XmlAttribute(name = "base", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlSchemaType(name = "anyURI")
    protected String base;
    @XmlAttribute(name = "lang", namespace = "http://www.w3.org/XML/1998/namespace")
    protected String lang;
    @XmlAttribute(name = "space", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String space;
    // @XmlID makes this value an IDREF target, so it must be unique within the document.
    @XmlAttribute(name = "id", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;

    /**
     * Gets the value of the content property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getContent() {
        // This returns the body text, or null if none was set or unmarshalled.
        return content;
    }

    /**
     * Sets the value of the content property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setContent(String value) {
        this.content = value;
    }

    /**
     * Returns true if content is set.
     * 
     */
    public boolean isSetContent() {
        // Set means non-null. While this is null, the element is written with no text.
        return (this.content!= null);
    }

    /**
     * Gets the value of the locInfoRef property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLocInfoRef() {
        return locInfoRef;
    }

    /**
     * Sets the value of the locInfoRef property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLocInfoRef(String value) {
        this.locInfoRef = value;
    }

    /**
     * Returns true if locInfoRef is set.
     * 
     */
    public boolean isSetLocInfoRef() {
        // Set means non-null. Every attribute here is independent, and a null one is not written
        // on marshal.
        return (this.locInfoRef!= null);
    }

    /**
     * Gets the value of the locInfoType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLocInfoType() {
        return locInfoType;
    }

    /**
     * Sets the value of the locInfoType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLocInfoType(String value) {
        this.locInfoType = value;
    }

    /**
     * Returns true if locInfoType is set.
     * 
     */
    public boolean isSetLocInfoType() {
        // This checks the collapsed value. A value set directly through the setter is stored as
        // given, without collapsing.
        return (this.locInfoType!= null);
    }

    /**
     * Gets the value of the locInfo property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLocInfo() {
        return locInfo;
    }

    /**
     * Sets the value of the locInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLocInfo(String value) {
        this.locInfo = value;
    }

    /**
     * Returns true if locInfo is set.
     * 
     */
    public boolean isSetLocInfo() {
        // Set means non-null. This is independent of the body text returned by getContent.
        return (this.locInfo!= null);
    }

    /**
     * Gets the value of the dir property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDir() {
        return dir;
    }

    /**
     * Sets the value of the dir property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDir(String value) {
        this.dir = value;
    }

    /**
     * Returns true if dir is set.
     * 
     */
    public boolean isSetDir() {
        return (this.dir!= null);
    }

    /**
     * Gets the value of the translate property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTranslate() {
        return translate;
    }

    /**
     * Sets the value of the translate property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTranslate(String value) {
        this.translate = value;
    }

    /**
     * Returns true if translate is set.
     * 
     */
    public boolean isSetTranslate() {
        return (this.translate!= null);
    }

    /**
     * Gets the value of the termInfoRef property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTermInfoRef() {
        return termInfoRef;
    }

    /**
     * Sets the value of the termInfoRef property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTermInfoRef(String value) {
        this.termInfoRef = value;
    }

    /**
     * Returns true if termInfoRef is set.
     * 
     */
    public boolean isSetTermInfoRef() {
        return (this.termInfoRef!= null);
    }

    /**
     * Gets the value of the term property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTerm() {
        return term;
    }

    /**
     * Sets the value of the term property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTerm(String value) {
        this.term = value;
    }

    /**
     * Returns true if term is set.
     * 
     */
    public boolean isSetTerm() {
        return (this.term!= null);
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
     * Returns true if base is set.
     * 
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
     * Returns true if lang is set.
     * 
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
     * Returns true if space is set.
     * 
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
        this.id = value;
    }

    /**
     * Returns true if id is set.
     * 
     */
    public boolean isSetId() {
        return (this.id!= null);
    }

}
