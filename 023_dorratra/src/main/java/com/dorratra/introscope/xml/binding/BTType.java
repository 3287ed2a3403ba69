package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for BTType complex type.</p>
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p/>
 * <pre>
 * <complexType name=&quot;BTType&quot;>
 *   &lt;complexContent>
 *     &lt;extension base=&quot;{}EntityType&quot;>
 *       &lt;sequence>
 *         &lt;element name=&quot;BSID&quot; type=&quot;{}BSIDType&quot;/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BTType", propOrder = {
        "bsid"
})
public class BTType
        extends EntityType {

    // BSID is required by the schema, but the setter still accepts null.
    @XmlElement(name = "BSID", required = true)
    protected BSIDType bsid;

    /**
     * Gets the value of the bsid property.
     */
    public BSIDType getBSID() {
        return bsid;
    }

    /**
     * Sets the value of the bsid property.
     */
    public void setBSID(BSIDType value) {
        // Passing null here makes isSetBSID report false.
        this.bsid = value;
    }

    /**
     * Returns true if BSID is set.
     */
    public boolean isSetBSID() {
        // Only null counts as unset.
        return (this.bsid != null);
    }

}
