package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *         This is an entity for the health of a frontend.
 *               
 * 
 * <p>Java class for FrontendHealthType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="FrontendHealthType">
 *   &lt;complexContent>
 *     &lt;extension base="EntityType">
 *       &lt;sequence>
 *         &lt;element name="FrontendID" type="FrontendIDType"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FrontendHealthType", propOrder = {
    "frontendID"
})
public class FrontendHealthType
    extends EntityType
{

    // This is the only element added here. Name, Description, Label and IsActive come from
    // EntityType and ElementType. The schema requires it, but it stays null until set or
    // unmarshalled.
    @XmlElement(name = "FrontendID", required = true)
    protected FrontendIDType frontendID;

    /**
     * Gets the value of the frontendID property.
     * 
     * @return
     *     possible object is
     *     {@link FrontendIDType }
     *     
     */
    public FrontendIDType getFrontendID() {
        return frontendID;
    }

    /**
     * Sets the value of the frontendID property.
     * 
     * @param value
     *     allowed object is
     *     {@link FrontendIDType }
     *     
     */
    public void setFrontendID(FrontendIDType value) {
        this.frontendID = value;
    }

    /**
     * Gets whether the frontendID property has been set.
     * 
     * @return <tt>true</tt> if the property has been set.
     */
    public boolean isSetFrontendID() {
        // Returns false on a new instance.
        return (this.frontendID!= null);
    }

}
