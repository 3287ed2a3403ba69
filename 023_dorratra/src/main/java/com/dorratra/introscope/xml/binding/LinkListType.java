package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds a list of links with a valueType
 * 
 * <p>Java class for LinkListType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LinkListType">
 *   &lt;complexContent>
 *     &lt;extension base="{}ValueType">
 *       &lt;sequence>
 *         &lt;element name="Link" type="{}LinkType" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LinkListType", propOrder = {
    "link"
})
public class LinkListType
    extends ValueType
{

    // Link entries follow the ValueType content. The schema allows zero entries, so an empty or
    // null list is valid.
    @XmlElement(name = "Link")
    protected List<LinkType> link;

    /**
     * Gets the value of the link property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the link property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLink().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link LinkType }
     * 
     * 
     * @return
     *     The value of the link property.
     */
    public List<LinkType> getLink() {
        // Callers always get a non-null list they can fill directly.
        if (link == null) {
            link = new ArrayList<LinkType>();
        }
        return this.link;
    }

    /**
     * Returns true if link is set.
     * 
     */
    public boolean isSetLink() {
        // An empty list counts as unset.
        return ((this.link!= null)&&(!this.link.isEmpty()));
    }

    /**
     * Unsets the link property.
     * 
     */
    public void unsetLink() {
        // The next getter call then returns a new empty list.
        this.link = null;
    }

}
