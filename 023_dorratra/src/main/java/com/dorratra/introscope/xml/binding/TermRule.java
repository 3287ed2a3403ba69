/*
 * Binds the ITS termRule element, a root element whose attributes are all stored as strings on
 * fields that JAXB reads and writes directly. Four attributes live in the XML namespace (base,
 * lang, space, id); the rest, termInfoRef, termInfoRefPointer and the required selector, have no
 * namespace. Each attribute has a plain getter and setter plus an isSet method that reports
 * whether the field is non-null. No method checks that values fit together or are well formed.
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
 * The empty type name makes this an anonymous type, so it is bound only through its termRule root
 * element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "termRule", namespace = "http://www.w3.org/2005/11/its")
public class TermRule {

    @XmlAttribute(name = "base", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlSchemaType(name = "anyURI")
    protected String base;
    @XmlAttribute(name = "lang", namespace = "http://www.w3.org/XML/1998/namespace")
    protected String lang;
    /**
     * CollapsedStringAdapter trims the value and collapses inner runs of whitespace to one space
     * on unmarshal, so " preserve " is stored as "preserve".
     */
    @XmlAttribute(name = "space", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String space;
    @XmlAttribute(name = "id", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;
    @XmlAttribute(name = "termInfoRef")
    @XmlSchemaType(name = "anyURI")
    protected String termInfoRef;
    @XmlAttribute(name = "termInfoRefPointer")
    protected String termInfoRefPointer;
    /**
     * Marked required for the schema, but the field can still be null, so isSetSelector is how
     * callers tell whether the attribute was present.
     */
    @XmlAttribute(name = "selector", required = true)
    protected String selector;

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

    public String getTermInfoRef() {
        return termInfoRef;
    }

    public void setTermInfoRef(String value) {
        this.termInfoRef = value;
    }

    public boolean isSetTermInfoRef() {
        return (this.termInfoRef!= null);
    }

    public String getTermInfoRefPointer() {
        return termInfoRefPointer;
    }

    public void setTermInfoRefPointer(String value) {
        this.termInfoRefPointer = value;
    }

    public boolean isSetTermInfoRefPointer() {
        return (this.termInfoRefPointer!= null);
    }

    /**
     * Returns the raw selector text exactly as read; this class does not evaluate or check it.
     */
    public String getSelector() {
        return selector;
    }

    public void setSelector(String value) {
        this.selector = value;
    }

    public boolean isSetSelector() {
        return (this.selector!= null);
    }

}
