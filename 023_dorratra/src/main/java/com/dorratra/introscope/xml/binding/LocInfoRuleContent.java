package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Named content type that LocInfoRule extends. XmlSeeAlso lets a context built from this class
 * alone also know the subclass.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "locInfoRule.content", namespace = "http://www.w3.org/2005/11/its", propOrder = {
    "locInfo"
})
@XmlSeeAlso({
    LocInfoRule.class
})
public class LocInfoRuleContent {

    // Optional ITS-qualified child. Null means the element was absent and leaves it out on
    // marshal.
    @XmlElement(namespace = "http://www.w3.org/2005/11/its")
    protected LocInfo locInfo;

    /**
     * Gets the value of the locInfo property.
     * 
     * @return
     *     possible object is
     *     {@link LocInfo }
     *     
     */
    public LocInfo getLocInfo() {
        return locInfo;
    }

    /**
     * Sets the value of the locInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link LocInfo }
     *     
     */
    public void setLocInfo(LocInfo value) {
        this.locInfo = value;
    }

    public boolean isSetLocInfo() {
        return (this.locInfo!= null);
    }

}
