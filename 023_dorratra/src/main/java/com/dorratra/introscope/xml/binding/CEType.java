/*
 * Binds the CEType schema type, which adds one required BTID child element to the content
 * inherited from EntityType. JAXB reads and writes the field directly, not through the accessors.
 */
package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CEType", propOrder = {
    "btid"
})
public class CEType
    extends EntityType
{
    @XmlElement(name = "BTID", required = true)
    protected BTIDType btid;

    public BTIDType getBTID() {
        return btid;
    }

    public void setBTID(BTIDType value) {
        this.btid = value;
    }

    // False while btid is null, and that includes after a call to setBTID(null).
    public boolean isSetBTID() {
        return (this.btid!= null);
    }

}
