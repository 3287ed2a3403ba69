/*
 * Holds a data group's repeated Calculator elements in one list. It is a DataGroupType subtype,
 * and JAXB fills the list through the field, so there is no setter.
 */
package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CalculatorDataGroup", propOrder = {
    "calculator"
})
public class CalculatorDataGroup
    extends DataGroupType
{
    @XmlElement(name = "Calculator")
    protected List<CalculatorType> calculator;

    // Creates the list on the first call and returns the live list itself, so callers add or
    // remove calculators on it directly.
    public List<CalculatorType> getCalculator() {
        if (calculator == null) {
            calculator = new ArrayList<CalculatorType>();
        }
        return this.calculator;
    }

    // An empty list counts as unset, the same as null.
    public boolean isSetCalculator() {
        return ((this.calculator!= null)&&(!this.calculator.isEmpty()));
    }

    // After this call, the next getCalculator starts a fresh empty list.
    public void unsetCalculator() {
        this.calculator = null;
    }

}
