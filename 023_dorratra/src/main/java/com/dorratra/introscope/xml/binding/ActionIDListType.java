package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ActionIDListType complex type.</p>
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p/>
 * <pre>
 * <complexType name=&quot;ActionIDListType&quot;>
 *   &lt;complexContent>
 *     &lt;restriction base=&quot;{http://www.w3.org/2001/XMLSchema}anyType&quot;>
 *       &lt;sequence>
 *         &lt;element name=&quot;ActionID&quot; type=&quot;{}ActionIDType&quot; maxOccurs=&quot;unbounded&quot;/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActionIDListType", propOrder = {
        "actionID"
})
@XmlSeeAlso({
        // Listing these subclasses lets a JAXB context built from this type bind them as well.
        CautionActionListType.class,
        DangerActionListType.class
})
public class ActionIDListType {

    // The schema expects at least one ActionID. Keeping that minimum is up to whoever fills the
    // list, because an empty list marshals with no ActionID at all.
    @XmlElement(name = "ActionID")
    protected List<ActionIDType> actionID;

    /**
     * Gets the value of the actionID property.
     * <p/>
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the actionID property.</p>
     * <p/>
     * <p>For example, to add a new item, do as follows:</p>
     * <pre>
     *    getActionID().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p>Objects of the following type(s) are allowed in the list
     * {@link ActionIDType }
     */
    public List<ActionIDType> getActionID() {
        // The list is created on first access so items can be added through the returned
        // reference.
        if (actionID == null) {
            actionID = new ArrayList<ActionIDType>();
        }
        return this.actionID;
    }

    /**
     * Returns true if ActionID is set.
     */
    public boolean isSetActionID() {
        // An empty list counts as unset, the same as a null one.
        return ((this.actionID != null) && (!this.actionID.isEmpty()));
    }

    /**
     * Unsets the ActionID value for this ActionIDListType instance.
     */
    public void unsetActionID() {
        // Earlier returned references stop affecting this object, and the next getActionID call
        // creates a new empty list.
        this.actionID = null;
    }

}
