/*
 * Holds a data group's repeated DifferentialControl elements as one list. It is a DataGroupType
 * subtype, and JAXB populates the list through the field rather than through a setter.
 */
package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DifferentialControlDataGroup", propOrder = {
    "differentialControl"
})
public class DifferentialControlDataGroup
    extends DataGroupType
{
    @XmlElement(name = "DifferentialControl")
    protected List<DifferentialControlType> differentialControl;

    // Creates the list on the first call and returns the live list, so callers add or remove
    // controls on it directly.
    public List<DifferentialControlType> getDifferentialControl() {
        if (differentialControl == null) {
            differentialControl = new ArrayList<DifferentialControlType>();
        }
        return this.differentialControl;
    }

    // An empty list counts as unset, the same as a null one.
    public boolean isSetDifferentialControl() {
        return ((this.differentialControl!= null)&&(!this.differentialControl.isEmpty()));
    }

    // Sets the list to null so that isSetDifferentialControl is false, and the next
    // getDifferentialControl call creates a new empty list.
    public void unsetDifferentialControl() {
        this.differentialControl = null;
    }

}
