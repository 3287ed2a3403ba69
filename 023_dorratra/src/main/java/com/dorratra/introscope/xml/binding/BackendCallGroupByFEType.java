package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for BackendCallGroupByFEType complex type.</p>
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p/>
 * <pre>
 * <complexType name=&quot;BackendCallGroupByFEType&quot;>
 *   &lt;complexContent>
 *     &lt;extension base=&quot;{}EntityType&quot;>
 *       &lt;sequence>
 *         &lt;element name=&quot;FrontendID&quot; type=&quot;{}FrontendIDType&quot;/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BackendCallGroupByFEType", propOrder = {
        "frontendID"
})
public class BackendCallGroupByFEType
        extends EntityType {

    // FrontendID is required by the schema, but the setter still accepts null.
    @XmlElement(name = "FrontendID", required = true)
    protected FrontendIDType frontendID;

    /**
     * Gets the value of the frontendID property.
     */
    public FrontendIDType getFrontendID() {
        return frontendID;
    }

    /**
     * Sets the value of the frontendID property.
     */
    public void setFrontendID(FrontendIDType value) {
        // Passing null here makes isSetFrontendID report false.
        this.frontendID = value;
    }

    /**
     * Returns true if FrontendID is set.
     */
    public boolean isSetFrontendID() {
        // Only null counts as unset.
        return (this.frontendID != null);
    }

}
