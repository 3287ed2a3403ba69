/*
 * Binds a caution target range as two long elements, the minimum first and then the maximum. Both
 * are primitives, so each isSet method returns true and a bound that was never set reads as 0. The
 * setters store any pair without comparing the minimum to the maximum.
 */
package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CautionTargetRangeType", propOrder = {
    "cautionTargetMinValue",
    "cautionTargetMaxValue"
})
public class CautionTargetRangeType {

    @XmlElement(name = "CautionTargetMinValue")
    protected long cautionTargetMinValue;
    @XmlElement(name = "CautionTargetMaxValue")
    protected long cautionTargetMaxValue;

    public long getCautionTargetMinValue() {
        return cautionTargetMinValue;
    }

    public void setCautionTargetMinValue(long value) {
        this.cautionTargetMinValue = value;
    }

    // A constant true, so it cannot tell a missing minimum from one that is really zero.
    public boolean isSetCautionTargetMinValue() {
        return true;
    }

    public long getCautionTargetMaxValue() {
        return cautionTargetMaxValue;
    }

    public void setCautionTargetMaxValue(long value) {
        this.cautionTargetMaxValue = value;
    }

    public boolean isSetCautionTargetMaxValue() {
        return true;
    }

}
