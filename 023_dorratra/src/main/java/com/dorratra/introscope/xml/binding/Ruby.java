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
 * Binds the ruby element. Its mixed children come from RubyContent, and its attributes are
 * declared here. FIELD access means JAXB fills the fields directly, so logic put in these
 * accessors does not run during binding.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ruby", namespace = "http://www.w3.org/2005/11/its")
public class Ruby extends RubyContent {

    /**
     * CollapsedStringAdapter trims and collapses on read, so " ltr " is read as "ltr". On write
     * the value goes out as set.
     */
    @XmlAttribute(name = "dir", namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String dir;
    /**
     * anyURI only shapes the schema type: the value stays a plain String and its URI syntax is not
     * checked.
     */
    @XmlAttribute(name = "termInfoRef", namespace = "http://www.w3.org/2005/11/its")
    @XmlSchemaType(name = "anyURI")
    protected String termInfoRef;
    @XmlAttribute(name = "term", namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String term;
    @XmlAttribute(name = "translate", namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String translate;
    @XmlAttribute(name = "locInfoRef", namespace = "http://www.w3.org/2005/11/its")
    @XmlSchemaType(name = "anyURI")
    protected String locInfoRef;
    @XmlAttribute(name = "locInfoType", namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String locInfoType;
    /**
     * No adapter, so the text keeps its whitespace as written.
     */
    @XmlAttribute(name = "locInfo", namespace = "http://www.w3.org/2005/11/its")
    protected String locInfo;
    /**
     * This and the next three attributes use the reserved xml namespace.
     */
    @XmlAttribute(name = "base", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlSchemaType(name = "anyURI")
    protected String base;
    @XmlAttribute(name = "lang", namespace = "http://www.w3.org/XML/1998/namespace")
    protected String lang;
    @XmlAttribute(name = "space", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String space;
    @XmlAttribute(name = "id", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;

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
        // Setters assign without checks. null removes the attribute from output, and "" writes it
        // with an empty value.
        this.dir = value;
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
     * Only a null test: an attribute present but empty reads as "" and counts as set. There is no
     * unset method, so assign null to clear it.
     */
    public boolean isSetDir() {
        return (this.dir!= null);
    }

    public boolean isSetTermInfoRef() {
        return (this.termInfoRef!= null);
    }

    public boolean isSetTerm() {
        return (this.term!= null);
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

}
