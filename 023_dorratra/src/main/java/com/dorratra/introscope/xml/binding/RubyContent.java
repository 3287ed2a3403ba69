package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ruby.content", namespace = "http://www.w3.org/2005/11/its", propOrder = {
    "content"
})
@XmlSeeAlso({
    Ruby.class
})
public class RubyContent {

    // Each reference resolves through the target class's @XmlRootElement, so these names must
    // match those on Rt, Rp and Rtc. Unmarshalled children arrive as those objects directly and in
    // document order, and the list order is the output order.
    @XmlElementRefs({
        @XmlElementRef(name = "rt", namespace = "http://www.w3.org/2005/11/its", type = Rt.class),
        @XmlElementRef(name = "rb", namespace = "http://www.w3.org/2005/11/its", type = Rb.class),
        @XmlElementRef(name = "rbc", namespace = "http://www.w3.org/2005/11/its", type = Rbc.class),
        @XmlElementRef(name = "rp", namespace = "http://www.w3.org/2005/11/its", type = Rp.class),
        @XmlElementRef(name = "rtc", namespace = "http://www.w3.org/2005/11/its", type = Rtc.class)
    })
    protected List<Object> content;

    /**
     * Gets the value of the content property.
     *
     * <p>This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the content property.
     *
     * <p>For example, to add a new item, do as follows:
     * 
     * <pre>
     *    getContent().add(newItem);
     * </pre>
     *
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Rt }{@link Rb }{@link Rbc }{@link Rp }{@link Rtc }
     *
     *
     */
    public List<Object> getContent() {
        // Created on first access, so this never returns null. This class has no isSet or unset
        // methods, and an empty list marshals no children.
        if (content == null) {
            content = new ArrayList<Object>();
        }
        return this.content;
    }

}
