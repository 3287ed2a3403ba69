package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for BaseTriageMapEntityAlertType complex type.</p>
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p/>
 * <pre>
 * <complexType name=&quot;BaseTriageMapEntityAlertType&quot;>
 *   &lt;complexContent>
 *     &lt;extension base=&quot;{}BaseTriageMapAlertType&quot;>
 *       &lt;sequence>
 *         &lt;element name=&quot;EntityID&quot; type=&quot;{}EntityIDType&quot;/>
 *       &lt;/sequence>
 *       &lt;attribute name=&quot;sendOverallStatus&quot; type=&quot;{http://www.w3.org/2001/XMLSchema}boolean&quot; />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BaseTriageMapEntityAlertType", propOrder = {
        "entityID"
})
@XmlSeeAlso({
        // Listing these subclasses lets a context built from this type bind them as well.
        TriageMapAlertType.class,
        TriageMapSummaryAlertType.class
})
public class BaseTriageMapEntityAlertType
        extends BaseTriageMapAlertType {

    // EntityID is required by the schema, but the setter still accepts null.
    @XmlElement(name = "EntityID", required = true)
    protected EntityIDType entityID;
    // The field is boxed and the attribute has no schema default, so null means the attribute is
    // absent.
    @XmlAttribute(name = "sendOverallStatus")
    protected Boolean sendOverallStatus;

    /**
     * Gets the value of the entityID property.
     */
    public EntityIDType getEntityID() {
        return entityID;
    }

    /**
     * Sets the value of the entityID property.
     */
    public void setEntityID(EntityIDType value) {
        this.entityID = value;
    }

    /**
     * Returns true if EntityID is set.
     */
    public boolean isSetEntityID() {
        return (this.entityID != null);
    }

    /**
     * Gets the value of the sendOverallStatus property.
     *
     * @return possible object is
     *         {@link Boolean }
     */
    public boolean isSendOverallStatus() {
        return (sendOverallStatus != null && sendOverallStatus);
    }

    /**
     * Sets the value of the sendOverallStatus property.
     */
    public void setSendOverallStatus(boolean value) {
        // Any call stores a non-null value, so the attribute is then written on marshal.
        this.sendOverallStatus = value;
    }

    /**
     * Returns true if SendOverallStatus is set.
     */
    public boolean isSetSendOverallStatus() {
        // Only a non-null value counts as set.
        return (this.sendOverallStatus != null);
    }

    /**
     * Unsets the SendOverallStatus value for this BaseTriageMapEntityAlertType instance.
     */
    public void unsetSendOverallStatus() {
        // After this, the sendOverallStatus attribute is left out of the output.
        this.sendOverallStatus = null;
    }

}
