package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SocketGroupByFEType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="SocketGroupByFEType">
 *   &lt;complexContent>
 *     &lt;extension base="{}EntityType">
 *       &lt;sequence>
 *         &lt;element name="BackendCallGroupByFEID" type="{}BackendCallGroupByFEIDype"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SocketGroupByFEType", propOrder = {
    "backendCallGroupByFEID"
})
public class SocketGroupByFEType
    extends EntityType
{

    // The type BackendCallGroupByFEIDype is used as it stands, matching the schema fragment above.
    // The element is required in the schema only: without validation, a missing element leaves
    // this field null, and the setter accepts null.
    @XmlElement(name = "BackendCallGroupByFEID", required = true)
    protected BackendCallGroupByFEIDype backendCallGroupByFEID;

    /**
     * Gets the value of the backendCallGroupByFEID property.
     * 
     * @return
     *     possible object is
     *     {@link BackendCallGroupByFEIDype }
     *     
     */
    public BackendCallGroupByFEIDype getBackendCallGroupByFEID() {
        return backendCallGroupByFEID;
    }

    /**
     * Sets the value of the backendCallGroupByFEID property.
     * 
     * @param value
     *     allowed object is
     *     {@link BackendCallGroupByFEIDype }
     *     
     */
    public void setBackendCallGroupByFEID(BackendCallGroupByFEIDype value) {
        this.backendCallGroupByFEID = value;
    }

    /**
     * Gets the value of the backendCallGroupByFEID property.
     * 
     * @return
     *     true if and only if the value is non null
     */
    public boolean isSetBackendCallGroupByFEID() {
        // Call this before dereferencing getBackendCallGroupByFEID, since the field can be null.
        return (this.backendCallGroupByFEID!= null);
    }

}
