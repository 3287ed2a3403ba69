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

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "content"
})
@XmlRootElement(name = "rt", namespace = "http://www.w3.org/2005/11/its")
public class Rt {

    // The element's text, kept unchanged with its whitespace. With @XmlValue no child elements can
    // be added to this class. propOrder refers to this field by name.
    @XmlValue
    protected String content;
    // xml:base and the next three are in the reserved xml namespace. anyURI only affects the
    // schema type, and no URI check is done on the String.
    @XmlAttribute(name = "base", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlSchemaType(name = "anyURI")
    protected String base;
    @XmlAttribute(name = "lang", namespace = "http://www.w3.org/XML/1998/namespace")
    protected String lang;
    // Collapsed on read only: " default  " is read as "default". A value set in code is written
    // back exactly as given.
    @XmlAttribute(name = "space", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String space;
    // This field is the element's document ID. @XmlID requires a String and permits only one such
    // property per class.
    @XmlAttribute(name = "id", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;
    // Unlike the other attributes, this one names no namespace, so its namespace comes from the
    // package-level default. It has no adapter, so " 2 " keeps its spaces, and any text is
    // accepted.
    @XmlAttribute(name = "rbspan")
    protected String rbspan;
    @XmlAttribute(name = "locInfoRef", namespace = "http://www.w3.org/2005/11/its")
    @XmlSchemaType(name = "anyURI")
    protected String locInfoRef;
    @XmlAttribute(name = "locInfoType", namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String locInfoType;
    // No adapter here, so the text keeps all of its whitespace.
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
        // Setters store the value unchecked. null omits the attribute from output, and "" writes
        // an empty one.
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
     * Gets the value of the rbspan property.
     *
     * @return possible object is
     *         {@link String }
     *
     */
    public String getRbspan() {
        return rbspan;
    }

    /**
     * Sets the value of the rbspan property.
     *
     * @param value allowed object is
     *              {@link String }
     *
     */
    public void setRbspan(String value) {
        this.rbspan = value;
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

    // These are null tests only: an attribute present with value "" counts as set. To clear a
    // value, set it to null.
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

    public boolean isSetRbspan() {
        return (this.rbspan!= null);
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

    public boolean isSetDir() {
        return (this.dir!= null);
    }

    public boolean isSetTranslate() {
        return (this.translate!= null);
    }

    public boolean isSetTermInfoRef() {
        return (this.termInfoRef!= null);
    }

    public boolean isSetTerm() {
        return (this.term!= null);
    }

}
