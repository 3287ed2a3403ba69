package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Both elements are optional. The URL is held as a plain string and is never parsed or checked
 * here.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WebURLType", propOrder = {
    "name",
    "url"
})
public class WebURLType {

    @XmlElement(name = "Name")
    protected String name;
    @XmlElement(name = "URL")
    protected String url;

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    public boolean isSetName() {
        return (this.name != null);
    }

    /**
     * Gets the value of the url property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getURL() {
        // The accessors are named getURL and setURL, not getUrl, to match the URL element.
        return url;
    }

    /**
     * Sets the value of the url property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setURL(String value) {
        this.url = value;
    }

    // Any non-null string counts as set and is written out, however short.
    public boolean isSetURL() {
        return (this.url != null);
    }

}
