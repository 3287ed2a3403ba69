/*
 * Binds the ITS translateRule element, a root element that pairs a required selector with a
 * required translate attribute and can carry xml:base, xml:lang, xml:space and xml:id. Fields are
 * bound directly. Each has a getter, a setter and an isSet method that reports whether the field
 * is non-null; no method reads or checks the values. The layout matches TermRule except for the
 * translate attribute and the field order.
 */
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
 * The anonymous type means this class is reached only through its translateRule root element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "translateRule", namespace = "http://www.w3.org/2005/11/its")
public class TranslateRule {

    /**
     * Required in the schema, yet it can be null after unmarshal, so check isSetTranslate before
     * use; whitespace is collapsed, so " yes " becomes "yes".
     */
    @XmlAttribute(name = "translate", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String translate;
    /**
     * Stored as raw text and not checked or evaluated by this class.
     */
    @XmlAttribute(name = "selector", required = true)
    protected String selector;
    @XmlAttribute(name = "base", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlSchemaType(name = "anyURI")
    protected String base;
    @XmlAttribute(name = "lang", namespace = "http://www.w3.org/XML/1998/namespace")
    protected String lang;
    /**
     * Collapsed on unmarshal like translate and id; lang and base are kept as read.
     */
    @XmlAttribute(name = "space", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String space;
    @XmlAttribute(name = "id", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;

    public String getTranslate() {
        return translate;
    }

    public void setTranslate(String value) {
        this.translate = value;
    }

    /**
     * The only way to tell a missing translate attribute from a present one, because the getter
     * returns null in both the absent and cleared cases.
     */
    public boolean isSetTranslate() {
        return (this.translate!= null);
    }

    public String getSelector() {
        return selector;
    }

    public void setSelector(String value) {
        this.selector = value;
    }

    public boolean isSetSelector() {
        return (this.selector!= null);
    }

    public String getBase() {
        return base;
    }

    public void setBase(String value) {
        this.base = value;
    }

    public boolean isSetBase() {
        return (this.base!= null);
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String value) {
        this.lang = value;
    }

    public boolean isSetLang() {
        return (this.lang!= null);
    }

    public String getSpace() {
        return space;
    }

    public void setSpace(String value) {
        this.space = value;
    }

    public boolean isSetSpace() {
        return (this.space!= null);
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public boolean isSetId() {
        return (this.id!= null);
    }

}
