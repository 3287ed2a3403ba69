/*
 * Tracks dashboard constructs for the console by specializing
 * ABundledConstructTrackingConsoleManager for ESEDashboardDescriptor. The base tracker calls back
 * into the factory hooks here: allocateThornhillConstruct builds a ThornhillDashboard, and the
 * allocateTyped*Event methods wrap each kind of change in a ThornhillDashboardEvent. Lookup
 * helpers cast base-class results to ThornhillDashboard, and getDashboardByNameModuleAndDomain
 * scans every tracked construct by localized names. An ImageManager is held for callers, and
 * getDashboardStateCreationParameters packages a DashboardState for creating a new dashboard.
 */
package com.dorratra.introscope.console.thornhill.manager.dashboard;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.ABundledConstructCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.IGizmoManagerEventListener;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.bundle.BundleManager;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.manager.eventpump.EventPumpManager;
import com.dorratra.introscope.console.thornhill.manager.image.ImageManager;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.DashboardState;
import com.dorratra.introscope.spec.server.beans.dashboard.IDashboardService;
import com.dorratra.introscope.spec.server.descriptor.ESEDashboardDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptorFactory;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEDashboardID;
import com.dorratra.introscope.spec.server.type.DashboardItemType;
import com.dorratra.introscope.spec.server.type.ItemType;

import java.util.Locale;

/**
 * Manager tracking ESE dashboard constructs.
 *
 */
public class DashboardManager extends ABundledConstructTrackingConsoleManager<ESEDashboardDescriptor>
{
	
	/**
	 * Supplied at construction and only handed out through getImageManager; nothing else in this
	 * class reads it.
	 */
	private ImageManager fImageManager;
	
	/**
	 * Allocates a DashboardManager, initializing listener notification for ESE dashboard constructs.
	 * 
	 * @param console the console this Thornhill manager uses
	 * @param eventPumpManager the event pump this manager will receive metric updates from
	 */
	public DashboardManager(ThornhillConsole console,
	                        EventPumpManager eventPumpManager,
	                        BundleManager bundleManager,
	                        ImageManager imageManager)
	{
        // Passes the subsystem and noun resource keys, the event pump, the listener type, the
        // dashboard item type and the bundle manager to the base tracker; 1003 is the same value
        // ThornhillDashboardEvent passes to its superclass.
        super(console,
              "Dashboard_Subsystem_Name",//$NON-NLS-1$
              eventPumpManager,
              1003,
              IGizmoManagerEventListener.class,
              new String[] {"Dashboard_Noun","Dashboard_Plural_Noun"},//$NON-NLS-1$ //$NON-NLS-2$
              DashboardItemType.kDashboardItemType,
              bundleManager);
        fImageManager = imageManager;
        // The starting and initialized notices come only after fImageManager is assigned, so all
        // constructor work is done before either is reported.
        infoSubsystemStarting();
        infoSubsystemInitialized();
	}
	
    protected Class getStateServiceClass()
    {
        // Tells the base class which state service interface supplies dashboard state.
        return IDashboardService.class;
    }
    
    protected int getConnectionListenerOrder()
    {
    	// Offsets the inherited order by 10 to give this manager's connection listener its own
    	// position; with an inherited value of 0 it returns 10.
    	return super.getConnectionListenerOrder() + 10;
    }
    
    public IBundledDescriptorFactory getBundledDescriptorFactory(ItemType itemType)
    {
        // The item type argument is ignored; every item type gets the dashboard descriptor
        // factory.
        return ESEDashboardDescriptor.getDescriptorFactory();
    }

	public ImageManager getImageManager() {
		return fImageManager;
	}
	
	public ThornhillDashboard lookupDashboard(ESEDashboardID remoteDashboard)
	{
	    // Casts the base-class lookup result; a null result passes through the cast as null.
	    return (ThornhillDashboard)lookupThornhillConstruct(remoteDashboard);
	}
    
	/**
	 * @deprecated use getAllThornhillBundledConstructs and filter locally
	 */
	@Deprecated
    public ThornhillDashboard lookupDashboard(String constructName)
    {
        return (ThornhillDashboard)lookupThornhillConstruct(constructName);
    }
    
	/**
	 * @deprecated use getAllThornhillBundledConstructs and filter locally
	 */
    @Deprecated
    public ThornhillDashboard findDashboard(String constructName) throws ConstructNotFoundException
    {
        // Declares ConstructNotFoundException, which findThornhillConstruct may raise, and casts
        // its result.
        return (ThornhillDashboard)findThornhillConstruct(constructName);
    }
    
    public ThornhillDashboard getDashboardByNameModuleAndDomain( String dashboardName, String moduleName, String domainName)
            throws ConstructNotFoundException
    {
        // Convenience overload that compares names in the JVM default locale.
        return getDashboardByNameModuleAndDomain( dashboardName, moduleName, domainName, Locale.getDefault());
    }

    public ThornhillDashboard getDashboardByNameModuleAndDomain( String dashboardName, String moduleName, String domainName, Locale locale)
            throws ConstructNotFoundException
    {
        // Linear scan over every tracked bundled construct; the first dashboard whose name, domain
        // name and bundle name all match is returned, and no match yields null rather than an
        // exception.
        AThornhillBundledConstruct dashboards[] = getAllThornhillBundledConstructs();
        ThornhillDashboard dashboard = null;
        
        for( int i=0; i < dashboards.length; i++)
        {
            // The cast assumes every element returned by getAllThornhillBundledConstructs is a
            // ThornhillDashboard.
            dashboard = ( ThornhillDashboard) dashboards[ i];
            
            // Comparisons are exact and case-sensitive via String.equals, e.g. "Overview" does not
            // match "overview"; the dashboard name is checked first, so domain and bundle names
            // are fetched only for candidates whose name already matches.
            if( dashboard.getName( locale).equals( dashboardName)
                    && dashboard.getThornhillDomain().getName( locale).equals( domainName)
                    && dashboard.getThornhillBundle().getName( locale).equals( moduleName))
            {
                return dashboard;
            }
        }
        
        return null;
    }
    
	public boolean getDefaultInitialActivationState()
	{
	    // New dashboards start out active by default.
	    return true;
	}
    
    protected AThornhillConstruct allocateThornhillConstruct(AESEConstructID remoteConstruct,
																ESEDashboardDescriptor initialDescriptor)
    {
        // Factory hook for the base tracker; the cast requires remoteConstruct to be an
        // ESEDashboardID.
        return new ThornhillDashboard(this, (ESEDashboardID)remoteConstruct, initialDescriptor);
    }
    
    protected ThornhillEvent allocateTypedRewindFinishedEvent(int eventType)
    {
        // Rewind-finished events concern the whole manager, so only the event type is passed.
        return new ThornhillDashboardEvent(eventType);
    }
    
    protected ThornhillConstructEvent allocateTypedConstructEvent(int eventType, AThornhillConstruct localConstruct)
    {
        ThornhillDashboard thornhillDashboard = (ThornhillDashboard)localConstruct;
        return new ThornhillDashboardEvent(eventType, thornhillDashboard);
    }
    
    protected ThornhillConstructEvent allocateTypedConstructEvent(int eventType, AThornhillConstruct localConstruct,
                                                                                ESEDashboardDescriptor currentDescriptor,
                                                                                ESEDashboardDescriptor previousDescriptor)
    {
        ThornhillDashboard thornhillDashboard = (ThornhillDashboard)localConstruct;
        // Descriptor-change variant carries both the new and the old descriptor so listeners can
        // compare them.
        return new ThornhillDashboardEvent(eventType, thornhillDashboard, currentDescriptor, previousDescriptor);
    }
    
    public ThornhillConstructEvent allocateTypedConstructEvent(int eventType, AThornhillConstruct localConstruct,
                                                              boolean current, boolean previous)
    {
    	ThornhillDashboard thornhillDashboard = (ThornhillDashboard)localConstruct;
        // Activation-change variant carrying only the current and previous activation flags.
        return new ThornhillDashboardEvent(eventType, thornhillDashboard, current, previous);
    }
    
    public ThornhillConstructEvent allocateTypedConstructEvent(int eventType, AThornhillConstruct localConstruct,
    															boolean currentActive, boolean previousActive,
    															boolean currentEditable, boolean previousEditable)
    {
    	ThornhillDashboard thornhillDashboard = (ThornhillDashboard)localConstruct;
    	// Variant for a change that affects both the activation and the editable state at once.
    	return new ThornhillDashboardEvent(eventType, thornhillDashboard, currentActive, previousActive, currentEditable, previousEditable);
    }
    
    protected ThornhillGizmoEvent allocateTypedManagerEvent(int eventType)
    {
        // Manager-level events name no single dashboard, so the one-argument constructor is used.
        return new ThornhillDashboardEvent(eventType);
    }
    
    public ABundledConstructCreationParameters getDashboardStateCreationParameters(String localConstructName, 
            																		boolean initiallyActive,
            																		int updateBitFlags,
            																		ThornhillBundle owningBundle, 
            																		DashboardState dashboardState)
    {
        // Only gathers the inputs; the ESEDashboardDescriptor itself is built later by
        // DashboardStateCreationParameters.
        return new DashboardStateCreationParameters(localConstructName, initiallyActive, updateBitFlags, owningBundle, dashboardState);
    }
}
