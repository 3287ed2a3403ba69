/*
 * A navigator entry for one dashboard, opened in DashboardsViewerWindow and optionally paired with
 * an agent lens. It stays valid only while the dashboard manager still finds the dashboard by its
 * gizmo ID. The display name and toString use a lens-specific format when a lens is set. Equality
 * and hash code combine the superclass's values with the lens and the dashboard, so the same
 * dashboard with and without a lens gives two separate entries.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard;

import com.dorratra.introscope.console.thornhill.manager.dashboard.DashboardManager;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.ThornhillHyperlinkNavigatorItem;
import com.dorratra.introscope.console.thornhill.ui.lens.AgentLens;

/**
 * Navigator for dashboards
 */
public class DashboardHyperlinkNavigatorItem extends ThornhillHyperlinkNavigatorItem
{
    private ThornhillDashboard fDashboard;
    /**
     * Package-private field; null means the entry has no lens.
     */
    AgentLens fAgentLens;
    
    public DashboardHyperlinkNavigatorItem(IUserInterfaceServices servicesHandle, ThornhillDashboard item, AgentLens agentLens)
    {
        super(servicesHandle, item, DashboardsViewerWindow.class);
        fDashboard = item;
        fAgentLens = agentLens;
    }

    public boolean isValid()
    {
        boolean retval = false;
        DashboardManager manager = getUserInterfaceServices().getAllManagersHandle().getDashboardManager();
        // A dashboard that the manager no longer finds by its gizmo ID makes the item invalid.
        if (manager.lookupThornhillGizmo(fDashboard.getESEGizmoID()) != null)
            retval = true;
        return retval;
    }

    public Object getItem()
    {
        return fDashboard;
    }
    
    /**
     * Get the lens associated with this dashboard
     * null means no lens
     */
    public AgentLens getAgentLens()
    {
        return fAgentLens;
    }
    
    /**
     * Uses a lens-specific display name if there is an associated lens.
     */
    public String getName()
    {
        String name = null;
        
        if(fAgentLens == null)
        {
        	name = super.getName();
        }
        else
        {
        	// The superclass name is passed as the argument to the localized format string under
        	// DashboardNameWithLensAppliedKey.
        	name = getUserInterfaceServices().getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString( "DashboardNameWithLensAppliedKey", super.getName() );
        }
        
        return( name );
    }
    
    /*
     * Hash code must be overriden as well
     */
    public int hashCode()
    {
        int prime = 31;
        int hashCode = super.hashCode(); 
        // Uses the usual 31-multiplier combination, and a null field counts as 0; for a superclass
        // hash h, no lens and a dashboard hash d, the result is 31*(31*h+0)+d.
        hashCode = prime * hashCode + ((fAgentLens == null) ? 0 : fAgentLens.hashCode());
        hashCode = prime * hashCode + ((fDashboard == null) ? 0 : fDashboard.hashCode());
        return hashCode;
    }
    
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        // The superclass comparison runs first, and the exact-class check means an instance of a
        // subclass is never equal to this item.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        
        DashboardHyperlinkNavigatorItem other = (DashboardHyperlinkNavigatorItem)obj;
        if (fAgentLens == null)
        {
            if (other.fAgentLens != null)
                return false;
        }
        else if (!fAgentLens.equals(other.fAgentLens))
            return false;
        if (fDashboard == null)
        {
            if (other.fDashboard != null)
                return false;
        }
        else if (!fDashboard.equals(other.fDashboard))
            return false;
        
        //Equal
        return true;
    }

    public String toString()
    {
        // Because it goes through getName, the text includes the lens format when a lens is set.
        return(getName());
    }

    public Class getTargetWindowClass()
    {
        // The same class is passed to the superclass constructor.
        return DashboardsViewerWindow.class;
    }
}
