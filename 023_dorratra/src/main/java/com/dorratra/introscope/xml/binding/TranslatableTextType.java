/*
 * Binds an element whose text content is a translatable string, together with an xml:lang
 * attribute and four ITS attributes for localisation notes and the translate flag. The text goes
 * to value through @XmlValue, and each attribute goes to its own string field. Each property has a
 * getter, a setter and an isSet method that reports whether the field is non-null; nothing here
 * checks or combines values.
 */
package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TranslatableTextType", propOrder = {
    "value"
})
public class TranslatableTextType {

    // Holds the element's whole text content as one string; because this is @XmlValue, the element
    // can have no child elements, only attributes.
    @XmlValue
    protected String value;
    // Stored exactly as read, with no whitespace collapsing, unlike locInfoType and translate.
    @XmlAttribute(name = "lang", namespace = "http://www.w3.org/XML/1998/namespace")
    protected String lang;
    @XmlAttribute(name = "locInfoRef", namespace = "http://www.w3.org/2005/11/its")
    @XmlSchemaType(name = "anyURI")
    protected String locInfoRef;
    // Whitespace is collapsed on unmarshal, so a value with extra spaces around it is stored
    // trimmed.
    @XmlAttribute(name = "locInfoType", namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String locInfoType;
    @XmlAttribute(name = "locInfo", namespace = "http://www.w3.org/2005/11/its")
    protected String locInfo;
    // Collapsed like locInfoType, so " no " is stored as "no"; the value is still a free string
    // and is not limited to any set of words.
    @XmlAttribute(name = "translate", namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String translate;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    // Reports false when the element had no text at all, as opposed to an empty string.
    public boolean isSetValue() {
        return (this.value!= null);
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

    public String getLocInfoRef() {
        return locInfoRef;
    }

    public void setLocInfoRef(String value) {
        this.locInfoRef = value;
    }

    public boolean isSetLocInfoRef() {
        return (this.locInfoRef!= null);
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

    public String getLocInfo() {
        return locInfo;
    }

    public void setLocInfo(String value) {
        this.locInfo = value;
    }

    public boolean isSetLocInfo() {
        return (this.locInfo!= null);
    }

    // Returns null when the attribute is absent; this class supplies no default for translate.
    public String getTranslate() {
        return translate;
    }

    public void setTranslate(String value) {
        this.translate = value;
    }

    public boolean isSetTranslate() {
        return (this.translate!= null);
    }

}
