package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for BTCType complex type.</p>
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p/>
 * <pre>
 * <complexType name=&quot;BTCType&quot;>
 *   &lt;complexContent>
 *     &lt;extension base=&quot;{}EntityType&quot;>
 *       &lt;sequence>
 *         &lt;element name=&quot;BTID&quot; type=&quot;{}BTIDType&quot;/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BTCType", propOrder = {
        "btid"
})
public class BTCType
        extends EntityType {

    // BTID is required by the schema, but the setter still accepts null.
    @XmlElement(name = "BTID", required = true)
    protected BTIDType btid;

    /**
     * Gets the value of the btid property.
     */
    public BTIDType getBTID() {
        return btid;
    }

    /**
     * Sets the value of the btid property.
     */
    public void setBTID(BTIDType value) {
        // Passing null here makes isSetBTID report false.
        this.btid = value;
    }

    /**
     * Returns true if BTID is set.
     */
    public boolean isSetBTID() {
        // Only null counts as unset.
        return (this.btid != null);
    }

}
