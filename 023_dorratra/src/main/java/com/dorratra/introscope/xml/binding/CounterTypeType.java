/*
 * Binds a counter kind as two optional child elements, FluctuatingCounter and
 * MonotonicallyIncreasingCounter. Each has its own getter, setter and null-based isSet check. The
 * two fields are independent: setting one leaves the other as it was, so both or neither may be
 * present.
 */
package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CounterTypeType", propOrder = {
    "fluctuatingCounter",
    "monotonicallyIncreasingCounter"
})
public class CounterTypeType {
    // Null when the element is missing from the input, so check isSetFluctuatingCounter before
    // using it.
    @XmlElement(name = "FluctuatingCounter")
    protected FluctuatingCounter fluctuatingCounter;
    @XmlElement(name = "MonotonicallyIncreasingCounter")
    protected MonotonicallyIncreasingCounter monotonicallyIncreasingCounter;

    public FluctuatingCounter getFluctuatingCounter() {
        return fluctuatingCounter;
    }

    public void setFluctuatingCounter(FluctuatingCounter value) {
        this.fluctuatingCounter = value;
    }

    public boolean isSetFluctuatingCounter() {
        return (this.fluctuatingCounter!= null);
    }

    public MonotonicallyIncreasingCounter getMonotonicallyIncreasingCounter() {
        return monotonicallyIncreasingCounter;
    }

    public void setMonotonicallyIncreasingCounter(MonotonicallyIncreasingCounter value) {
        this.monotonicallyIncreasingCounter = value;
    }

    // Like isSetFluctuatingCounter, this is only a null test on its own field.
    public boolean isSetMonotonicallyIncreasingCounter() {
        return (this.monotonicallyIncreasingCounter!= null);
    }

}
