/*
 * Holds a data group's repeated Dashboard elements as one list. It is a DataGroupType subtype, and
 * JAXB fills the list through the field.
 */
package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DashboardDataGroup", propOrder = {
    "dashboard"
})
public class DashboardDataGroup
    extends DataGroupType
{
    @XmlElement(name = "Dashboard")
    protected List<DashboardType> dashboard;

    // Creates the list on the first call and returns the live list, so dashboards are added to it
    // directly; there is no setter.
    public List<DashboardType> getDashboard() {
        if (dashboard == null) {
            dashboard = new ArrayList<DashboardType>();
        }
        return this.dashboard;
    }

    // An empty list counts as unset, the same as null.
    public boolean isSetDashboard() {
        return ((this.dashboard!= null)&&(!this.dashboard.isEmpty()));
    }

    // The next getDashboard call then starts a new empty list.
    public void unsetDashboard() {
        this.dashboard = null;
    }

}
