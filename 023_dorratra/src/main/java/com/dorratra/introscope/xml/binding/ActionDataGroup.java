package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ActionDataGroup complex type.</p>
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p/>
 * <pre>
 * <complexType name=&quot;ActionDataGroup&quot;>
 *   &lt;complexContent>
 *     &lt;extension base=&quot;{}DataGroupType&quot;>
 *       &lt;sequence>
 *         &lt;element name=&quot;Action&quot; type=&quot;{}ActionType&quot; minOccurs=&quot;0&quot; maxOccurs=&quot;unbounded&quot;/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActionDataGroup", propOrder = {
        "action"
})
public class ActionDataGroup
        extends DataGroupType {

    // A null list and an empty list both marshal with no Action elements; the schema allows zero
    // of them.
    @XmlElement(name = "Action")
    protected List<ActionType> action;

    /**
     * Gets the value of the action property.
     * <p/>
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the action property.</p>
     * <p/>
     * <p>For example, to add a new item, do as follows:</p>
     * <pre>
     *    getAction().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p>Objects of the following type(s) are allowed in the list
     * {@link ActionType }
     */
    public List<ActionType> getAction() {
        // The list is created on first access so callers can add to it through the returned
        // reference, since there is no setter.
        if (action == null) {
            action = new ArrayList<ActionType>();
        }
        return this.action;
    }

    /**
     * Returns true if Action is set.
     */
    public boolean isSetAction() {
        // An empty list counts as unset, the same as a null one.
        return ((this.action != null) && (!this.action.isEmpty()));
    }

    /**
     * Unsets the Action value for this ActionDataGroup instance.
     */
    public void unsetAction() {
        // After this, earlier returned list references are detached, and the next getAction call
        // starts a new empty list.
        this.action = null;
    }

}
