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
 * Binds the rp element. Its text goes into content and everything else is an attribute. FIELD
 * access means JAXB reads and writes the fields directly, so code added to a getter or setter does
 * not run during marshalling or unmarshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "content"
})
@XmlRootElement(name = "rp", namespace = "http://www.w3.org/2005/11/its")
public class Rp {

    // Holds the element's text exactly as written, with whitespace kept. Because of @XmlValue,
    // this class cannot also declare child elements. propOrder names this field, so renaming it
    // means updating propOrder too.
    @XmlValue
    protected String content;
    // This and the next three attributes live in the reserved xml namespace. anyURI only sets the
    // schema type: the value is stored as a plain String and no URI syntax is checked.
    @XmlAttribute(name = "base", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlSchemaType(name = "anyURI")
    protected String base;
    @XmlAttribute(name = "lang", namespace = "http://www.w3.org/XML/1998/namespace")
    protected String lang;
    // On unmarshal, CollapsedStringAdapter trims the value and collapses inner whitespace, so "
    // preserve " is read as "preserve" and "a   b" as "a b". On marshal the value is written as
    // set, without collapsing.
    @XmlAttribute(name = "space", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String space;
    // The value becomes this element's document ID. @XmlID needs a String property and allows only
    // one per class.
    @XmlAttribute(name = "id", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;
    @XmlAttribute(name = "termInfoRef", namespace = "http://www.w3.org/2005/11/its")
    @XmlSchemaType(name = "anyURI")
    protected String termInfoRef;
    @XmlAttribute(name = "term", namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String term;
    @XmlAttribute(name = "dir", namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String dir;
    @XmlAttribute(name = "translate", namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String translate;
    @XmlAttribute(name = "locInfoRef", namespace = "http://www.w3.org/2005/11/its")
    @XmlSchemaType(name = "anyURI")
    protected String locInfoRef;
    @XmlAttribute(name = "locInfoType", namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String locInfoType;
    // This attribute has no adapter, so leading, trailing and inner whitespace, including line
    // breaks, survive unmarshalling unchanged.
    @XmlAttribute(name = "locInfo", namespace = "http://www.w3.org/2005/11/its")
    protected String locInfo;

    /**
     * Gets the value of the content property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getContent() {
        return content;
    }

    /**
     * Sets the value of the content property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setContent(String value) {
        // Setters do no checks and no whitespace collapsing. Passing null drops the attribute from
        // output, while "" writes it with an empty value.
        this.content = value;
    }

    /**
     * Gets the value of the base property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getBase() {
        return base;
    }

    /**
     * Sets the value of the base property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setBase(String value) {
        this.base = value;
    }

    /**
     * Gets the value of the lang property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getLang() {
        return lang;
    }

    /**
     * Sets the value of the lang property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setLang(String value) {
        this.lang = value;
    }

    /**
     * Gets the value of the space property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getSpace() {
        return space;
    }

    /**
     * Sets the value of the space property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setSpace(String value) {
        this.space = value;
    }

    /**
     * Gets the value of the id property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the termInfoRef property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getTermInfoRef() {
        return termInfoRef;
    }

    /**
     * Sets the value of the termInfoRef property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setTermInfoRef(String value) {
        this.termInfoRef = value;
    }

    /**
     * Gets the value of the term property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getTerm() {
        return term;
    }

    /**
     * Sets the value of the term property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setTerm(String value) {
        this.term = value;
    }

    /**
     * Gets the value of the dir property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getDir() {
        return dir;
    }

    /**
     * Sets the value of the dir property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setDir(String value) {
        this.dir = value;
    }

    /**
     * Gets the value of the translate property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getTranslate() {
        return translate;
    }

    /**
     * Sets the value of the translate property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setTranslate(String value) {
        this.translate = value;
    }

    /**
     * Gets the value of the locInfoRef property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getLocInfoRef() {
        return locInfoRef;
    }

    /**
     * Sets the value of the locInfoRef property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setLocInfoRef(String value) {
        this.locInfoRef = value;
    }

    /**
     * Gets the value of the locInfoType property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getLocInfoType() {
        return locInfoType;
    }

    /**
     * Sets the value of the locInfoType property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setLocInfoType(String value) {
        this.locInfoType = value;
    }

    /**
     * Gets the value of the locInfo property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getLocInfo() {
        return locInfo;
    }

    /**
     * Sets the value of the locInfo property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setLocInfo(String value) {
        this.locInfo = value;
    }

    // The isSet methods only test for null. A present but empty attribute unmarshals to "" and
    // counts as set, and an absent one stays null. There is no unset method, so set the field to
    // null to clear it.
    public boolean isSetContent() {
        return (this.content!= null);
    }

    public boolean isSetBase() {
        return (this.base!= null);
    }

    public boolean isSetLang() {
        return (this.lang!= null);
    }

    public boolean isSetSpace() {
        return (this.space!= null);
    }

    public boolean isSetId() {
        return (this.id!= null);
    }

    public boolean isSetTermInfoRef() {
        return (this.termInfoRef!= null);
    }

    public boolean isSetTerm() {
        return (this.term!= null);
    }

    public boolean isSetDir() {
        return (this.dir!= null);
    }

    public boolean isSetTranslate() {
        return (this.translate!= null);
    }

    public boolean isSetLocInfoRef() {
        return (this.locInfoRef!= null);
    }

    public boolean isSetLocInfoType() {
        return (this.locInfoType!= null);
    }

    public boolean isSetLocInfo() {
        return (this.locInfo!= null);
    }

}
