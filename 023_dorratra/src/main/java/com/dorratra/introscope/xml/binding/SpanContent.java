/*
 * Holds the mixed content of an ITS span element for JAXB binding, where text runs and ruby child
 * elements are kept together in one list in document order. The list is created lazily by
 * getContent, and isSetContent and unsetContent let callers tell an absent list from a filled one.
 */
package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "span.content", namespace = "http://www.w3.org/2005/11/its", propOrder = {
    "content"
})
@XmlSeeAlso({Span.class})
public class SpanContent {

    // Because of @XmlMixed, the list can hold String entries for character data between Ruby
    // elements, so callers must check each entry's type before casting.
    @XmlElementRef(name = "ruby", namespace = "http://www.w3.org/2005/11/its", type = Ruby.class)
    @XmlMixed
    protected List<Object> content;

    // Returns the live list rather than a copy, so adding to it is how content is set; it is never
    // null after this call.
    public List<Object> getContent() {
        if (content == null) {
            content = new ArrayList<Object>();
        }
        return this.content;
    }

    // An empty list counts as unset, so a list that getContent created but nobody filled reports
    // false.
    public boolean isSetContent() {
        return ((this.content!= null)&&(!this.content.isEmpty()));
    }

    // After this, lists returned by earlier getContent calls are detached, and the next getContent
    // call starts a new empty list.
    public void unsetContent() {
        this.content = null;
    }

}
