/*
 * Maps a locInfoRule element to Java through JAXB field access. Each attribute becomes a String
 * field, and the child content comes from LocInfoRuleContent. Unmarshalling fills the fields
 * straight from the XML. The getters and setters only read and write those fields. Each isSet
 * method reports whether its field is non-null, which is how a caller tells an absent attribute
 * from a present one. Nothing is validated or derived here, so a value such as the selector is
 * kept exactly as parsed.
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
 * Field access means JAXB reads and writes the protected fields directly, so any logic added to a
 * setter is skipped during unmarshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "locInfoRule", namespace = "http://www.w3.org/2005/11/its")
public class LocInfoRule
    extends LocInfoRuleContent
{

    /**
     * base, lang, space and id are bound in the standard xml: namespace, so in the document they
     * appear as xml:base, xml:lang, xml:space and xml:id rather than as plain attributes.
     */
    @XmlAttribute(name = "base", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlSchemaType(name = "anyURI")
    protected String base;
    @XmlAttribute(name = "lang", namespace = "http://www.w3.org/XML/1998/namespace")
    protected String lang;
    /**
     * CollapsedStringAdapter trims the value and collapses inner whitespace runs to one space on
     * unmarshal, so " preserve " arrives as "preserve".
     */
    @XmlAttribute(name = "space", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String space;
    /**
     * XmlID makes this value the key that IDREF references in the same document resolve against,
     * so it is expected to be unique within that document.
     */
    @XmlAttribute(name = "id", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;
    @XmlAttribute(name = "locInfoPointer")
    protected String locInfoPointer;
    /**
     * required=true is recorded in the schema, but without schema validation a missing attribute
     * still unmarshals to null. Check isSetLocInfoType, and likewise isSetSelector, before using
     * the value.
     */
    @XmlAttribute(name = "locInfoType", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String locInfoType;
    @XmlAttribute(name = "locInfoRef")
    @XmlSchemaType(name = "anyURI")
    protected String locInfoRef;
    @XmlAttribute(name = "locInfoRefPointer")
    protected String locInfoRefPointer;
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

  
    public String getLocInfoPointer() {
        return locInfoPointer;
    }

   

    public void setLocInfoPointer(String value) {
        this.locInfoPointer = value;
    }

  
    public boolean isSetLocInfoPointer() {
        return (this.locInfoPointer!= null);
    }

  
    public String getLocInfoType() {
        return locInfoType;
    }

   

    public void setLocInfoType(String value) {
        this.locInfoType = value;
    }

  
    public boolean isSetLocInfoType() {
        return (this.locInfoType!= null);
    }

  
    public String getLocInfoRef() {
        return locInfoRef;
    }

   

    public void setLocInfoRef(String value) {
        this.locInfoRef = value;
    }

  
    public boolean isSetLocInfoRef() {
        return (this.locInfoRef!= null);
    }

  
    public String getLocInfoRefPointer() {
        return locInfoRefPointer;
    }

   

    public void setLocInfoRefPointer(String value) {
        this.locInfoRefPointer = value;
    }

  
    public boolean isSetLocInfoRefPointer() {
        return (this.locInfoRefPointer!= null);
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

}
