/*
 * Manages the client bundle's OSGi lifecycle. start publishes the instance through a static field,
 * builds an item-type table, opens a tracker for the PackageAdmin service and then resets
 * PermissionTypeFactory. stop undoes the static field and the tracker. Other code reaches the
 * running instance through getClientActivator or getDefault, and uses it to turn numeric type
 * cookies into localization keys or to map a class to its bundle through the tracked PackageAdmin.
 * getBundle should only be called between start and stop, since that is the only time the tracker
 * exists.
 */
package com.dorratra.introscope.client.internal;

import com.dorratra.introscope.osgi.ABundleActivator;
import com.dorratra.introscope.permission.PermissionTypeFactory;
import com.dorratra.introscope.spec.server.IItemInformationProvider;
import com.dorratra.introscope.spec.server.type.AgentItemType;
import com.dorratra.introscope.spec.server.type.AlertActionItemType;
import com.dorratra.introscope.spec.server.type.AlertItemType;
import com.dorratra.introscope.spec.server.type.ApplicationMetricItemType;
import com.dorratra.introscope.spec.server.type.ApplicationMetricPathItemType;
import com.dorratra.introscope.spec.server.type.BusinessMetricItemType;
import com.dorratra.introscope.spec.server.type.BusinessMetricPathItemType;
import com.dorratra.introscope.spec.server.type.CalculatorItemType;
import com.dorratra.introscope.spec.server.type.DashboardItemType;
import com.dorratra.introscope.spec.server.type.DomainItemType;
import com.dorratra.introscope.spec.server.type.FeatureItemType;
import com.dorratra.introscope.spec.server.type.HostItemType;
import com.dorratra.introscope.spec.server.type.ImageItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.spec.server.type.MetricPathItemType;
import com.dorratra.introscope.spec.server.type.PersistentCollectionItemType;
import com.dorratra.introscope.spec.server.type.ProcessItemType;
import com.dorratra.introscope.spec.server.type.ReportTemplateItemType;
import com.dorratra.introscope.spec.server.type.SimpleAlertItemType;
import com.dorratra.introscope.spec.server.type.SnmpCollectionItemType;
import com.dorratra.introscope.spec.server.type.SummaryAlertItemType;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTracker;

public class ClientActivator extends ABundleActivator
{
    /**
     * Set in start and cleared in stop, so it is null before the bundle starts and after it stops.
     */
    private static ClientActivator sClientActivator;
    private ServiceTracker fPackageAdminServiceTracker;
    private IItemInformationProvider fItemInformationProvider;

    public void start( BundleContext context ) throws Exception
    {
        super.start( context );

        sClientActivator = this;
        // A new provider is built on every start, and its constructor fills both lookup maps at
        // once; stop does not clear it.
        fItemInformationProvider = new ItemInformationProvider();

        // A failure here is reported through module feedback and does not end start, so the
        // permission reset below still runs; the tracker field may then be left null.
        try
        {
            // A null customizer gives default tracking, so getService returns whichever matching
            // service the tracker holds.
            fPackageAdminServiceTracker = new ServiceTracker( context, PackageAdmin.class.getName(), null );
            fPackageAdminServiceTracker.open();
        }
        catch( Throwable t )
        {
            getModuleFeedback().error( t.toString() );
            getModuleFeedback().verbose( t );
        }

        // Runs after the tracker step whatever its outcome.
        PermissionTypeFactory.reset();
    }

    public void stop( BundleContext context ) throws Exception
    {
        super.stop( context );
        sClientActivator = null;

        // The null check covers a start whose tracker could not be constructed, and a second stop
        // after the field was cleared.
        if( fPackageAdminServiceTracker != null )
        {
            fPackageAdminServiceTracker.close();
            fPackageAdminServiceTracker = null;
        }
    }

    // /////////////////////////////////////
    // Client Activator

    public static ClientActivator getClientActivator()
    {
        return sClientActivator;
    }

    public IItemInformationProvider getItemInformationProvider()
    {
        return fItemInformationProvider;
    }

    public Bundle getBundle( Class clazz )
    {
        // getService returns null when no PackageAdmin service is tracked.
        PackageAdmin packageAdmin = (PackageAdmin)fPackageAdminServiceTracker.getService();
        return packageAdmin.getBundle( clazz );
    }

    public static ClientActivator getDefault()
    {
        return getClientActivator();
    }

    private class ItemInformationProvider implements IItemInformationProvider
    {
        /**
         * Keyed by category; a later type with the same category replaces the earlier entry.
         */
        Map<String, ItemType> fItemTypes = new HashMap<String,ItemType>();
        /**
         * Keyed by type cookie; this is the only map the lookups below read.
         */
        Map<Integer, ItemType> fItemTypesByID = new HashMap<Integer, ItemType>();

        public ItemInformationProvider()
        {
            addItemType( DashboardItemType.kDashboardItemType );
            addItemType( SimpleAlertItemType.kSimpleAlertItemType );
            addItemType( SummaryAlertItemType.kSummaryAlertItemType );
            addItemType( CalculatorItemType.kCalculatorItemType );
            addItemType( MetricGroupingItemType.kMetricGroupingItemType );
            addItemType( SnmpCollectionItemType.kSnmpCollectionItemType );
            addItemType( AlertActionItemType.kAlertActionItemType );
            addItemType( ImageItemType.kImageItemType );
            addItemType( PersistentCollectionItemType.kPersistentCollectionItemType );
            addItemType( ReportTemplateItemType.kReportTemplateType );
            addItemType( FeatureItemType.kFeatureItemType );
            addItemType( DomainItemType.kDomainItemType );
            addItemType( AlertItemType.kAlertItemType );
            addItemType( AgentItemType.kAgentItemType );
            addItemType( HostItemType.kHostItemType );
            addItemType( MetricItemType.kMetricItemType );
            addItemType( MetricPathItemType.kMetricPathItemType );
            addItemType( ProcessItemType.kProcessItemType );
            addItemType( ApplicationMetricItemType.kApplicationMetricItemType );
            addItemType( ApplicationMetricPathItemType.kApplicationMetricPathItemType );
            addItemType( BusinessMetricItemType.kBusinessMetricItemType );
            addItemType( BusinessMetricPathItemType.kBusinessMetricPathItemType );
        }

        /**
         * Each type goes into both maps, and a clash in one map overwrites only that map's entry.
         */
        private void addItemType( ItemType itemType )
        {
            fItemTypes.put( itemType.getCategory(), itemType );
            fItemTypesByID.put( itemType.getTypeCookie(), itemType );
        }

        /**
         * An unknown cookie yields the fixed key "Unknown_Noun" instead of null, so callers always
         * get a key they can localize.
         */
        public String getTypeNameSingularLocalizationKeyFromTypeCookie( int typeCookie )
        {
            ItemType itemType = fItemTypesByID.get( typeCookie );
            if( itemType == null )
            {
                return "Unknown_Noun";
            }
            else
            {
                return itemType.getNameSingularLocalizationKey();
            }
        }

        /**
         * Same lookup as the singular form, with the same "Unknown_Noun" fallback for unregistered
         * cookies.
         */
        public String getTypeNamePluralLocalizationKeyFromTypeCookie( int typeCookie )
        {
            ItemType itemType = fItemTypesByID.get( typeCookie );
            if( itemType == null )
            {
                return "Unknown_Noun";
            }
            else
            {
                return itemType.getNamePluralLocalizationKey();
            }
        }
    }
}
