package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for BackendCallByFEType complex type.</p>
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p/>
 * <pre>
 * <complexType name=&quot;BackendCallByFEType&quot;>
 *   &lt;complexContent>
 *     &lt;extension base=&quot;{}EntityType&quot;>
 *       &lt;sequence>
 *         &lt;element name=&quot;BackendCallGroupByFEID&quot; type=&quot;{}BackendCallGroupByFEIDype&quot;/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BackendCallByFEType", propOrder = {
        "backendCallGroupByFEID"
})
public class BackendCallByFEType
        extends EntityType {

    // The field type is BackendCallGroupByFEIDype while the element is named
    // BackendCallGroupByFEID; both names must stay as they are to keep matching the schema.
    @XmlElement(name = "BackendCallGroupByFEID", required = true)
    protected BackendCallGroupByFEIDype backendCallGroupByFEID;

    /**
     * Gets the value of the backendCallGroupByFEID property.
     */
    public BackendCallGroupByFEIDype getBackendCallGroupByFEID() {
        return backendCallGroupByFEID;
    }

    /**
     * Sets the value of the backendCallGroupByFEID property.
     */
    public void setBackendCallGroupByFEID(BackendCallGroupByFEIDype value) {
        // Passing null here makes the isSet check report false.
        this.backendCallGroupByFEID = value;
    }

    /**
     * Returns true if BackendCallGroupByFEID is set.
     */
    public boolean isSetBackendCallGroupByFEID() {
        // Only null counts as unset.
        return (this.backendCallGroupByFEID != null);
    }

}
