package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The class-specific data of an alert action: any elements that the action's own translator
 * writes, kept as they are.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConcreteClassDataType", propOrder = {
    "any"
})
public class ConcreteClassDataType {

    @XmlAnyElement(lax = true)
    protected List<Object> any;

    /**
     * Gets the value of the any property: a live list of DOM elements (or bound objects).
     */
    public List<Object> getAny() {
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }

    public boolean isSetAny() {
        return ((this.any!= null)&&(!this.any.isEmpty()));
    }

}
