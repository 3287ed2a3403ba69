/*
 * Extends DataGroupType with a repeated TriageMapAlert child list, typed as
 * BaseTriageMapAlertType, which TriageMapContributingAlertType extends. The list is created lazily
 * and returned live, so callers add alerts through the getter. isSet and unset treat an empty list
 * as absent.
 */
package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TriageMapAlertDataGroup", propOrder = {
    "triageMapAlert"
})
public class TriageMapAlertDataGroup
    extends DataGroupType
{

    @XmlElement(name = "TriageMapAlert")
    protected List<BaseTriageMapAlertType> triageMapAlert;

    // The returned list is the stored one, so changes to it show up on marshal; it is never null
    // after this call.
    public List<BaseTriageMapAlertType> getTriageMapAlert() {
        if (triageMapAlert == null) {
            triageMapAlert = new ArrayList<BaseTriageMapAlertType>();
        }
        return this.triageMapAlert;
    }

    // Returns false for an empty list as well as for a null one.
    public boolean isSetTriageMapAlert() {
        return ((this.triageMapAlert!= null)&&(!this.triageMapAlert.isEmpty()));
    }

    // Earlier references from getTriageMapAlert stop being attached; the next getter call creates
    // a new empty list.
    public void unsetTriageMapAlert() {
        this.triageMapAlert = null;
    }

}
