/*
 * Wraps one optional SystemLogType element. The getter returns null when the element was absent,
 * and isSetSystemLogType is that null test.
 */
package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CollatingTypeType", propOrder = {
    "systemLogType"
})
public class CollatingTypeType {

    // Not marked required, so unmarshalling input that has no SystemLogType leaves this null.
    @XmlElement(name = "SystemLogType")
    protected SystemLogType systemLogType;

    public SystemLogType getSystemLogType() {
        return systemLogType;
    }

    public void setSystemLogType(SystemLogType value) {
        this.systemLogType = value;
    }

    public boolean isSetSystemLogType() {
        return (this.systemLogType!= null);
    }

}
