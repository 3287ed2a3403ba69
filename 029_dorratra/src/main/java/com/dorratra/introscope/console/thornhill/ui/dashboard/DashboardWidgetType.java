/*
 * Immutable description of a dashboard widget: a display name, an icon, the tool factory that
 * creates its drawing tool, and an opaque ID that alone decides equality and hashing.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard;

import com.dorratra.introscope.console.thornhill.ui.jhotdraw.AToolFactory;

import javax.swing.Icon;

public class DashboardWidgetType {

    private final AToolFactory fToolFactory;

    private final String fName;

    private final Icon fIcon;

    private final Object fID;

    public DashboardWidgetType(Object id, String name, Icon icon,
            AToolFactory toolFactory)
    {
        fName = name;
        fIcon = icon;
        fID = id;
        fToolFactory = toolFactory;
    }

    public Icon getIcon() {
        return fIcon;
    }

    public String getName() {
        return fName;
    }

    public AToolFactory getToolFactory() {
        return fToolFactory;
    }

    public Object getID() {
        return fID;
    }

    // Identity is based on the ID only
    @Override
    public int hashCode() {
        // A 31-based hash over one field: an ID hashing to 7 gives 31 + 7 = 38, and a null ID
        // gives 31.
        int result = 1;
        result = 31 * result + (fID == null ? 0 : fID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class match is required, so a subclass instance never equals a
        // DashboardWidgetType.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DashboardWidgetType other = (DashboardWidgetType) obj;
        if (fID == null) {
            if (other.fID != null) {
                return false;
            }
        }
        else if (!fID.equals(other.fID)) {
            return false;
        }
        return true;
    }

}
