package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SocketCallByFEType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="SocketCallByFEType">
 *   &lt;complexContent>
 *     &lt;extension base="{}EntityType">
 *       &lt;sequence>
 *         &lt;element name="SocketGroupByFEID" type="{}SocketGroupByFEIDType"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SocketCallByFEType", propOrder = {
    "socketGroupByFEID"
})
public class SocketCallByFEType
    extends EntityType
{

    // Required in the schema, but nothing here enforces it. Without schema validation, an input
    // lacking SocketGroupByFEID unmarshals with this field null, and the setter also accepts null.
    @XmlElement(name = "SocketGroupByFEID", required = true)
    protected SocketGroupByFEIDType socketGroupByFEID;

    /**
     * Gets the value of the socketGroupByFEID property.
     * 
     * @return
     *     possible object is
     *     {@link SocketGroupByFEIDType }
     *     
     */
    public SocketGroupByFEIDType getSocketGroupByFEID() {
        return socketGroupByFEID;
    }

    /**
     * Sets the value of the socketGroupByFEID property.
     * 
     * @param value
     *     allowed object is
     *     {@link SocketGroupByFEIDType }
     *     
     */
    public void setSocketGroupByFEID(SocketGroupByFEIDType value) {
        this.socketGroupByFEID = value;
    }

    /**
     * Gets the value of the socketGroupByFEID property.
     * 
     * @return
     *     true if and only if the value is non null
     */
    public boolean isSetSocketGroupByFEID() {
        // Call this before dereferencing getSocketGroupByFEID, since the field can be null.
        return (this.socketGroupByFEID!= null);
    }

}
