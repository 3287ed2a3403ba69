/*
 * Binds a danger target range as two long elements, the minimum and then the maximum. Both fields
 * are primitives, so each isSet method returns true and a bound that was never set reads as 0. No
 * ordering between the minimum and the maximum is checked here.
 */
package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DangerTargetRangeType", propOrder = {
    "dangerTargetMinValue",
    "dangerTargetMaxValue"
})
public class DangerTargetRangeType {
    @XmlElement(name = "DangerTargetMinValue")
    protected long dangerTargetMinValue;
    @XmlElement(name = "DangerTargetMaxValue")
    protected long dangerTargetMaxValue;

    public long getDangerTargetMinValue() {
        return dangerTargetMinValue;
    }

    public void setDangerTargetMinValue(long value) {
        this.dangerTargetMinValue = value;
    }

    // A constant true, so it cannot tell an absent minimum from an explicit zero.
    public boolean isSetDangerTargetMinValue() {
        return true;
    }

    public long getDangerTargetMaxValue() {
        return dangerTargetMaxValue;
    }

    public void setDangerTargetMaxValue(long value) {
        this.dangerTargetMaxValue = value;
    }

    public boolean isSetDangerTargetMaxValue() {
        return true;
    }

}
