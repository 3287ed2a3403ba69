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
 *       &lt;group ref="{http://www.w3.org/2005/11/its}span.content.group" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;attribute ref="{http://www.w3.org/XML/1998/namespace}base"/>
 *       &lt;attribute ref="{http://www.w3.org/XML/1998/namespace}lang"/>
 *       &lt;attribute ref="{http://www.w3.org/XML/1998/namespace}space"/>
 *       &lt;attribute ref="{http://www.w3.org/XML/1998/namespace}id"/>
 *       &lt;attribute ref="{http://www.w3.org/2005/11/its}locInfoRef"/>
 *       &lt;attribute ref="{http://www.w3.org/2005/11/its}locInfoType"/>
 *       &lt;attribute ref="{http://www.w3.org/2005/11/its}locInfo"/>
 *       &lt;attribute ref="{http://www.w3.org/2005/11/its}translate"/>
 *       &lt;attribute ref="{http://www.w3.org/2005/11/its}dir"/>
 *       &lt;attribute ref="{http://www.w3.org/2005/11/its}termInfoRef"/>
 *       &lt;attribute ref="{http://www.w3.org/2005/11/its}term"/>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "span", namespace = "http://www.w3.org/2005/11/its")
public class Span
    extends SpanContent
{

    @XmlAttribute(name = "base", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlSchemaType(name = "anyURI")
    protected String base;
    @XmlAttribute(name = "lang", namespace = "http://www.w3.org/XML/1998/namespace")
    protected String lang;
    /**
     * Collapsed on read, so " preserve " is read as "preserve". On write the value goes out
     * unchanged.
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
     * Like xml:base, this is a plain String, and nothing checks that it is a URI.
     */
    @XmlAttribute(name = "locInfoRef", namespace = "http://www.w3.org/2005/11/its")
    @XmlSchemaType(name = "anyURI")
    protected String locInfoRef;
    /**
     * Collapsed on read. Any string is accepted; no fixed set of values is enforced here.
     */
    @XmlAttribute(name = "locInfoType", namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String locInfoType;
    /**
     * Unlike the collapsed attributes, locInfo has no adapter, so its inner spacing is kept as the
     * parser delivers it.
     */
    @XmlAttribute(name = "locInfo", namespace = "http://www.w3.org/2005/11/its")
    protected String locInfo;
    /**
     * Collapsed on read, so " no " is read as "no". It is held as a String rather than an enum, so
     * values outside the ITS set are stored without error.
     */
    @XmlAttribute(name = "translate", namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String translate;
    /**
     * Collapsed on read like translate, and likewise not limited to a fixed set of values.
     */
    @XmlAttribute(name = "dir", namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String dir;
    /**
     * A plain String; nothing checks that it is a URI.
     */
    @XmlAttribute(name = "termInfoRef", namespace = "http://www.w3.org/2005/11/its")
    @XmlSchemaType(name = "anyURI")
    protected String termInfoRef;
    /**
     * Collapsed on read; any string is accepted.
     */
    @XmlAttribute(name = "term", namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String term;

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
        // A null check only, so an empty string counts as set. Every isSet method in this class
        // follows the same rule.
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
        // Stored as given. Collapsing happens only on unmarshal, so a value set here is written
        // with its whitespace intact.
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
        // Stored as given, with no check against other ids in the same document.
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
     * Gets the value of the locInfoRef property.
     * 
     * @return
     *     true if and only if the value is non null
     */
    public boolean isSetLocInfoRef() {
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
     * Gets the value of the locInfoType property.
     * 
     * @return
     *     true if and only if the value is non null
     */
    public boolean isSetLocInfoType() {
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
     * Gets the value of the locInfo property.
     * 
     * @return
     *     true if and only if the value is non null
     */
    public boolean isSetLocInfo() {
        return (this.locInfo!= null);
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
     * Gets the value of the translate property.
     * 
     * @return
     *     true if and only if the value is non null
     */
    public boolean isSetTranslate() {
        return (this.translate!= null);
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
     * Gets the value of the dir property.
     * 
     * @return
     *     true if and only if the value is non null
     */
    public boolean isSetDir() {
        return (this.dir!= null);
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
     * Gets the value of the termInfoRef property.
     * 
     * @return
     *     true if and only if the value is non null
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
     * Gets the value of the term property.
     * 
     * @return
     *     true if and only if the value is non null
     */
    public boolean isSetTerm() {
        return (this.term!= null);
    }

}
