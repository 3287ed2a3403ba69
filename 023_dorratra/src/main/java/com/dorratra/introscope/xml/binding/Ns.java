/*
 * Maps the ns element's two attributes onto plain string fields by JAXB field access; the getters
 * and setters read and write those fields directly, and each isSet method reports whether its
 * attribute is present by a null check.
 */
package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Binds the ITS ns element, which declares a namespace prefix that the selectors of the rules
 * use.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ns", namespace = "http://www.w3.org/2005/11/its")
public class Ns {

    /**
     * The collapsed-string adapter trims the prefix and collapses inner whitespace when reading,
     * so " x " becomes "x".
     */
    @XmlAttribute(name = "prefix", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NCName")
    protected String prefix;
    @XmlAttribute(name = "uri", required = true)
    @XmlSchemaType(name = "anyURI")
    protected String uri;

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String value) {
        this.prefix = value;
    }

    /**
     * This stays false until setPrefix runs or unmarshalling reads the attribute, even though the
     * schema marks the attribute as required.
     */
    public boolean isSetPrefix() {
        return (this.prefix!= null);
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String value) {
        this.uri = value;
    }

    public boolean isSetUri() {
        return (this.uri!= null);
    }

}
