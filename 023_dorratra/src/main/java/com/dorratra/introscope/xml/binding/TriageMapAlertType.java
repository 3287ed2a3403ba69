/*
 * Adds an optional includeLocationAlertsToStatus flag to BaseTriageMapEntityAlertType, stored as a
 * Boolean so that absent, true and false stay distinct.
 */
package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TriageMapAlertType")
public class TriageMapAlertType
    extends BaseTriageMapEntityAlertType
{

    @XmlAttribute(name = "includeLocationAlertsToStatus")
    protected Boolean includeLocationAlertsToStatus;

    /**
     * Treats an absent attribute as false, so isSetIncludeLocationAlertsToStatus is needed to tell
     * "not given" from an explicit false.
     */
    public boolean isIncludeLocationAlertsToStatus() {
        return (includeLocationAlertsToStatus != null) && includeLocationAlertsToStatus;
    }

    /**
     * Takes a primitive, so it cannot clear the flag; use unsetIncludeLocationAlertsToStatus for
     * that.
     */
    public void setIncludeLocationAlertsToStatus(boolean value) {
        this.includeLocationAlertsToStatus = value;
    }

    public boolean isSetIncludeLocationAlertsToStatus() {
        return (this.includeLocationAlertsToStatus!= null);
    }

    /**
     * Setting the field to null also leaves the attribute out when the object is marshalled.
     */
    public void unsetIncludeLocationAlertsToStatus() {
        this.includeLocationAlertsToStatus = null;
    }

}
