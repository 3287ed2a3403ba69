/*
 * Binds a container with five optional child elements describing an underlying integer metric's
 * kind: counter, rate, saturation, duration and percentage. Each element maps to a nullable field
 * with a getter, a setter and a non-null isSet check. The propOrder list fixes the marshal order.
 * Nothing in this class limits how many are set at once, so any combination, including none, is
 * accepted and written out.
 */
package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnderlyingIntegerMetricTypeType", propOrder = {
    "counterType",
    "rateType",
    "saturationType",
    "durationType",
    "percentageType"
})
public class UnderlyingIntegerMetricTypeType {

    // Null when the CounterType element is absent; the type name doubles "Type" because the class
    // is named after the element.
    @XmlElement(name = "CounterType")
    protected CounterTypeType counterType;
    @XmlElement(name = "RateType")
    protected RateType rateType;
    @XmlElement(name = "SaturationType")
    protected SaturationType saturationType;
    @XmlElement(name = "DurationType")
    protected DurationType durationType;
    @XmlElement(name = "PercentageType")
    protected PercentageType percentageType;

    // Returns null when no CounterType element was present, so check isSetCounterType first.
    public CounterTypeType getCounterType() {
        return counterType;
    }

    public void setCounterType(CounterTypeType value) {
        this.counterType = value;
    }

    public boolean isSetCounterType() {
        return (this.counterType!= null);
    }

    public RateType getRateType() {
        return rateType;
    }

    // Setting one kind does not clear the others, so callers that want a single kind must unset
    // the rest themselves.
    public void setRateType(RateType value) {
        this.rateType = value;
    }

    public boolean isSetRateType() {
        return (this.rateType!= null);
    }

    public SaturationType getSaturationType() {
        return saturationType;
    }

    public void setSaturationType(SaturationType value) {
        this.saturationType = value;
    }

    public boolean isSetSaturationType() {
        return (this.saturationType!= null);
    }

    public DurationType getDurationType() {
        return durationType;
    }

    public void setDurationType(DurationType value) {
        this.durationType = value;
    }

    public boolean isSetDurationType() {
        return (this.durationType!= null);
    }

    public PercentageType getPercentageType() {
        return percentageType;
    }

    // Passing null removes PercentageType from the marshalled output.
    public void setPercentageType(PercentageType value) {
        this.percentageType = value;
    }

    public boolean isSetPercentageType() {
        return (this.percentageType!= null);
    }

}
