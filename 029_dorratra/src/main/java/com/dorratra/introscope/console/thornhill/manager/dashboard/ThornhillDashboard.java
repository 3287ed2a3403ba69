/*
 * Local representation of one tracked dashboard, owned by a DashboardManager and backed by an
 * ESEDashboardDescriptor. Its reference queries walk the descriptor's widgets: a data source may
 * contain a construct ID or a metric, and a widget may carry a "LinkList" property of CustomLinks
 * that point at other dashboards. The references method checks whether a given construct is among
 * those IDs. The getDomainsReferenced methods resolve them through the console and the
 * DomainManager into the set of domains involved, optionally only those of constructs owned
 * outside this dashboard's module. The image-key overrides name the icons for each activation,
 * editability and validity state.
 */
package com.dorratra.introscope.console.thornhill.manager.dashboard;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;
import com.dorratra.introscope.console.thornhill.manager.domain.DomainManager;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.CustomLinks;
import com.dorratra.introscope.spec.server.DashboardLink;
import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.spec.server.descriptor.ESEDashboardDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.AESEContainedConstructID;
import com.dorratra.introscope.spec.server.id.ESEDashboardID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Represents the dashboard component of an {@link com.dorratra.introscope.spec.server.id.ESEDashboardID ESEDashboardID}.  Provides a 
 * listener notification available in the {@link DashboardManager}.
 *
 */
public class ThornhillDashboard extends AThornhillBundledConstruct<ESEDashboardDescriptor>
{
	
    /**
     * Package-private; within this package, DashboardManager.allocateThornhillConstruct creates
     * instances.
     */
    ThornhillDashboard(DashboardManager dashboardManager, ESEDashboardID remoteDashboard, ESEDashboardDescriptor initialDescriptor)
    {
        super(dashboardManager, remoteDashboard, initialDescriptor, IConstructEventListener.class);
    }
    
    public DashboardManager getOwningDashboardManager()
    {
        DashboardManager dashboardManager = (DashboardManager)getOwningBundledManager();
        return(dashboardManager);
    }
    
    public ESEDashboardID getDashboardID()
    {
        return (ESEDashboardID)getConstructID();
    }
    
    public ESEDashboardDescriptor getCurrentESEDashboardDescriptor()
    {
        return getCurrentESEDescriptor();
    }
    
    public boolean references(AThornhillConstruct targetConstruct)
    {
    	// Checks against the current descriptor, so a later descriptor update can change the
    	// answer.
    	AESEConstructID idToCheck = targetConstruct.getConstructID();
    	ESEDashboardDescriptor descriptor = getCurrentESEDashboardDescriptor();
	
    	return references(idToCheck, descriptor);
    }
    
    public IDomain[] getDomainsReferenced()
    {
        // Passing false includes every referenced domain, whatever module owns the referenced
        // construct.
        return getDomainsReferenced( false, getOwningModuleID());
    }

	/**
	 * Reads the widgets from the current descriptor and the DomainManager from this dashboard's
	 * own domain, then delegates to the static walker.
	 */
	private IDomain[] getDomainsReferenced( boolean externalToBundle, ESEModuleID moduleID)
	{
		ESEWidget widgetList[] = getCurrentESEDashboardDescriptor().getWidgetList();
		ThornhillConsole console = getOwningManager().getConsole();
		DomainManager domainManager = getThornhillDomain().getOwningDomainManager();
		return getDomainsFromWidgetList( widgetList, console, domainManager, externalToBundle, moduleID);
	}
	
	public IDomain[] getDomainsReferencedExternalToBundle()
	{
		// Keeps only domains of constructs whose owning module differs from this dashboard's
		// module.
		return getDomainsReferenced( true, getOwningModuleID());
	}
	
	/**
	 * Static and driven only by its arguments, so any widget list can be evaluated; domains go
	 * into a HashSet, so each appears once however many widgets refer to it.
	 */
	public static IDomain[] getDomainsFromWidgetList( ESEWidget[] widgetList, ThornhillConsole console, DomainManager domainManager, boolean externalToBundle, ESEModuleID moduleID)
	{
		List<MetricDataSource> dataProviders = getESEDataProviders( widgetList);
		Set<IDomain> domainSet = new HashSet<IDomain>();
		
		for (MetricDataSource dataProvider : dataProviders)
		{
			if (dataProvider.containsConstruct())
			{
				AESEContainedConstructID id = (AESEContainedConstructID)dataProvider.getContainedConstruct();
				AThornhillBundledConstruct construct = (AThornhillBundledConstruct)console.lookupThornhillGizmo(id);
				
				// External mode needs a resolved construct to compare modules, so unresolved IDs
				// are skipped, while the other mode leaves null to addDomain; e.g. with
				// externalToBundle true and a construct owned by moduleID, neither branch adds
				// anything.
				if (externalToBundle && construct != null && !construct.getOwningModuleID().equals( moduleID))
				{
					addDomain(domainSet, construct);
				}
				else if (!externalToBundle)
				{
					addDomain(domainSet, construct);
				}
			}
			else if (dataProvider.containsMetric())
			{
				Metric metric = dataProvider.getContainedMetric();
				// Metric sources are resolved by the domain part of the agent name, and unknown
				// domains are skipped; externalToBundle has no effect on metrics.
				String domainName = metric.getAgentName().getDomain();
				ThornhillDomain domain = domainManager.lookupDomain(domainName);
				
				if (domain != null)
				{
					domainSet.add(domain.getDomain());
				}
			}
		}
		
		// Dashboard links get the same external or internal filtering as construct data sources.
		for (Iterator<CustomLinks> links = getESECustomLinks( widgetList).iterator(); links.hasNext();)
		{
			CustomLinks link = links.next();
			DashboardLink[] dashboardLinks = link.getDashboardLinks();
			
			for (int i = 0; i < dashboardLinks.length; i++)
			{
				AThornhillBundledConstruct construct = (AThornhillBundledConstruct)console.lookupThornhillGizmo(dashboardLinks[i].getDashboardID());
				
				if (externalToBundle && construct != null && !construct.getOwningModuleID().equals( moduleID))
				{
					addDomain(domainSet, construct);
				}
				else if (!externalToBundle)
				{
					addDomain(domainSet, construct);
				}
			}
		}
		
		// The array is presized to the set, so toArray fills it directly; an empty set gives a
		// zero-length array.
		IDomain[] domains = new IDomain[domainSet.size()];
		
		return domainSet.toArray(domains);
	}

    private static void addDomain(Set<IDomain> domainSet, AThornhillBundledConstruct construct)
    {
        // Unresolved constructs and constructs with no domain add nothing.
        if (construct == null)
            return;
        ThornhillDomain thornhillDomain = construct.getThornhillDomain();
        
        if (thornhillDomain != null)
        {
            domainSet.add(thornhillDomain.getDomain());
        }
    }
    
    private static boolean references(AESEConstructID idToCheck, ESEDashboardDescriptor descriptor)
    {
    	// Returns on the first hit, checking construct data sources before dashboard links; data
    	// sources holding only a metric never match.
    	for (MetricDataSource ds : descriptor.getESEDataProviders())
    	{
    		if (ds.containsConstruct())
    		{
    			AESEConstructID containedId = ds.getContainedConstruct();
		
    			if (containedId.equals(idToCheck))
    			{
    				return true;
    			}
    		}
    	}
	
    	for (CustomLinks customLinks : descriptor.getESECustomLinks())
    	{
    		for (int i = 0; i < customLinks.getDashboardLinks().length; i++)
    		{
    			if (customLinks.getDashboardLinks()[i].getDashboardID().equals(idToCheck))
    			{
    				return true;
    			}
    		}
    	}
	
    	return false;
    }

    static List<MetricDataSource> getESEDataProviders( ESEWidget[] widgetList)
    {
        // Each widget's getESEDataProviders is handed the shared results list to fill; unlike
        // getESECustomLinks, this method does not itself descend into child widgets.
        List<MetricDataSource> results = new ArrayList<MetricDataSource>();
		
        for (ESEWidget widget : widgetList)
        {
            widget.getESEDataProviders(results);
        }
		
        return results;
    }

    static List<CustomLinks> getESECustomLinks( ESEWidget[] widgetList)
    {
        List<CustomLinks> results = new ArrayList<CustomLinks>();
		
        for (ESEWidget widget : widgetList)
        {
            // The "LinkList" property must hold a CustomLinks value or the cast fails; a widget
            // without it adds only its children's links.
            CustomLinks customLinks = (CustomLinks)(widget.getProperties().get("LinkList"));
			
            if (customLinks != null)
            {
                results.add(customLinks);
            }

            // Recurses depth-first, so a parent's links come before its children's, e.g. parent P
            // with child C yields P's links and then C's.
            results.addAll(getESECustomLinks((ESEWidget[])widget.getWidgetList().toArray( new ESEWidget[0])));
        }

        return results;
    }
    
    /**** Unit testing/debugging support ****/
    static boolean debug_references(AESEConstructID idToCheck, ESEDashboardDescriptor descriptor)
    {
    	// Exposes the private static references check to tests in this package.
    	return references(idToCheck, descriptor);
    }

	/**
	 * Each image key names the dashboard icon for one combination of effective activation and
	 * editability, plus one for the invalid state.
	 */
	@Override
	protected String getEffectivelyActiveEditableImageKey()
	{
		return "EffectivelyActiveEditableDashboardImage";
	}
	
	@Override
	protected String getEffectivelyActiveUneditableImageKey()
	{
		return "EffectivelyActiveUneditableDashboardImage";
	}

	@Override
	protected String getEffectivelyInactiveEditableImageKey()
	{
		return "EffectivelyInactiveEditableDashboardImage";
	}

	@Override
	protected String getEffectivelyInactiveUneditableImageKey()
	{
		return "EffectivelyInactiveUneditableDashboardImage";
	}

	@Override
	protected String getInvalidImageKey()
	{
		return "InvalidDashboardImage";
	}
}
