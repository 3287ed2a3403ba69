package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rtc.content", namespace = "http://www.w3.org/2005/11/its", propOrder = {
    "rt"
})
@XmlSeeAlso({
    Rtc.class
})
public class RtcContent {

    // No name is given, so the element name is taken from this field and renaming the field
    // renames the element. required only marks the element in a generated schema and does not keep
    // the list non-empty.
    @XmlElement(namespace = "http://www.w3.org/2005/11/its", required = true)
    protected List<Rt> rt;

    /**
     * Gets the value of the rt property.
     *
     * <p>This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the rt property.
     *
     * <p>For example, to add a new item, do as follows:
     * 
     * <pre>
     *    getRt().add(newItem);
     * </pre>
     *
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Rt }
     *
     *
     */
    public List<Rt> getRt() {
        // Created on first access, so getRt never returns null.
        if (rt == null) {
            rt = new ArrayList<Rt>();
        }
        return this.rt;
    }

    // An empty list counts as unset, the same as null.
    public boolean isSetRt() {
        return ((this.rt!= null)&&(!this.rt.isEmpty()));
    }

    // A list obtained earlier stays detached after this, so later changes to it no longer reach
    // this object.
    public void unsetRt() {
        this.rt = null;
    }

}
