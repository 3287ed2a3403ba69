/*
 * Resolves the alert objects tied to application map entities and builds the metadata names
 * (mmName) under which those alerts are registered. A metric path is reduced to an agent metric
 * prefix, and AppMapEntityUtils resolves that prefix to a map entity. The name of the entity's
 * current descriptor is then looked up in the alert manager. The entity type derived from the
 * prefix chooses between summary alerts and plain alerts. Business services, business
 * transactions, frontends and backend groups use summary alerts; transaction components, customer
 * experience, frontend health and backends use plain alerts. The mmName builders apply the same
 * split without touching any manager.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.introscope.appmap.common.mm.descriptor.MapEntityMetricGroupingDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.TriageMapAlertDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.TriageMapContributingAlertDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.TriageMapSummaryAlertDescriptor;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillCustomerExperienceMetricPath;
import com.dorratra.introscope.console.thornhill.manager.mapentity.ThornhillMapEntity;
import com.dorratra.introscope.console.thornhill.manager.mapentityalert.MapEntityAlertManager;
import com.dorratra.introscope.console.thornhill.manager.mapentityalert.ThornhillMapEntityAlert;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.EntityAlertEntityType;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.appmap.KAppMapConstants;

public class AppMapEntityAlertUtils implements KAppMapConstants {

    /**
     * Returns the alert registered for the given entity, or null when the entity is null, the
     * prefix maps to no handled type, or the lookup fails. The prefix only selects the
     * summary-or-plain branch, while the name comes from the entity's current descriptor, so the
     * prefix and the entity are expected to describe the same entity.
     */
    public static ThornhillMapEntityAlert getMapEntityAlertForEntity (IUserInterfaceServices uiServices, ThornhillMapEntity mapEntity, AgentMetricPrefix metricPrefix) {
        if (mapEntity == null) {
            return null;
        }
        
        MapEntityAlertManager mgr = uiServices.getAllManagersHandle().getMapEntityAlertManager();
        EntityAlertEntityType entityType = EntityAlertEntityType.fromAgentMetricPrefix(metricPrefix);        
        ThornhillMapEntityAlert mapEntityAlert = null;
        
        // A null entity type makes the switch itself throw NullPointerException, which lands in
        // the catch below, so unrecognized prefixes yield null rather than an exception.
        try {
            switch (entityType) {
            case BUSINESS_SVC:
            case BUSINESS_TX:
            case FRONTEND:
            case BACKEND_GRP:
                mapEntityAlert = mgr.findSummaryAlertByName(TriageMapSummaryAlertDescriptor.mmName (mapEntity.getCurrentMapEntityDescriptor()));
                break;                
                
            case BUSINESS_TXCOMP:
            case CUSTOMER_EXPERIENCE:
            case FRONTEND_HEALTH:
            case BACKEND:
                mapEntityAlert = mgr.findAlertByName(TriageMapAlertDescriptor.mmName (mapEntity.getCurrentMapEntityDescriptor()));
                break;                        
                
            default:
                // do nothing.  mapEntityAlert should be null
            }
        } catch (Exception e) {
            // Any failure in building the name or in the manager lookup is swallowed and reported
            // as no alert.
            mapEntityAlert = null;
        }
        
        return mapEntityAlert;
    }
    
    
    /**
     * Two-step lookup: prefix to map entity, then entity to alert; a prefix with no matching
     * entity stops at null before the alert manager is queried.
     */
    public static ThornhillMapEntityAlert getMapEntityAlertFromMetricPrefix (IUserInterfaceServices uiServices, AgentMetricPrefix metricPrefix) {
        ThornhillMapEntity mapEntity = AppMapEntityUtils.getMapEntityFromMetricPrefix (uiServices, metricPrefix);
        if (mapEntity == null) {
            return null;
        }
        
        return getMapEntityAlertForEntity (uiServices, mapEntity, metricPrefix);        
    }
    
    
    public static ThornhillMapEntityAlert getMapEntityAlertFromMetricPath (
            ThornhillUserInterface uiServices,
            ThornhillMetricPath metricPath) {
        // Customer experience paths carry their entity under the TESS metric prefix, so that
        // prefix is used instead; every other path uses its own metric prefix.
        AgentMetricPrefix prefix = (metricPath instanceof ThornhillCustomerExperienceMetricPath) ?
            ((ThornhillCustomerExperienceMetricPath) metricPath).getTESSMetricPrefix().getAgentMetricPrefix() :
                metricPath.getMetricPrefix().getAgentMetricPrefix();
            
        return getMapEntityAlertFromMetricPrefix(uiServices, prefix);
    }

    

    /**
     * Constructs the TriageMapContributingAlertDescriptor MetricMetadata mmName for the 
     * specified metric and metric metadata. 
     * 
     *  @param metricPrefix The AgentMetricPrefix name of the entity of interest
     *  @param metricCat The MetricCategory of the metric of interest
     *  @param metricName The name portion of the full metric name
     *  
     *  @return The correct mmName for the TriageMapContributingAlertDescriptor of the 
     *      given metric
     */
    public static String mmName (AgentMetricPrefix metricPrefix, MapEntityMetricGroupingDescriptor.MetricCategory metricCat, String metricName) 
        throws BadlyFormedNameException {
        
        // The contributing-alert name wraps a metric-grouping name, which in turn combines the
        // entity's mmName with the category and the metric name; a BadlyFormedNameException from
        // either step propagates to the caller.
        String metricGroupingName =  
            MapEntityMetricGroupingDescriptor.mmName(
                    AppMapEntityUtils.mmName(metricPrefix),
                    metricCat,
                    metricName);
        
        return TriageMapContributingAlertDescriptor.mmName (metricGroupingName);
    }
    
    
    /**
     * Constructs the triage map alert (summary or plain) MetricMetadata mmName for the 
     * map entity with given metric prefix. 
     * 
     *  @param metricPrefix The AgentMetricPrefix name of the entity of interest
     *  
     *  @return The correct mmName for the entity map entity indicated by metricPrefix
     *  
     *  @throws BadlyFormedNameException if the entity type is not recognized
     */
    public static String mmName (AgentMetricPrefix metricPrefix) 
        throws BadlyFormedNameException {
    
        EntityAlertEntityType entityType = EntityAlertEntityType.fromAgentMetricPrefix(metricPrefix);        
        
        // An unrecognized prefix is reported as a badly formed name instead of returning null,
        // unlike the lookup methods above.
        if (entityType == null) {
            throw new BadlyFormedNameException ();
        }
        switch (entityType) {
        case BUSINESS_SVC:
        case BUSINESS_TX:
        case FRONTEND:
        case BACKEND_GRP:
            return TriageMapSummaryAlertDescriptor.mmName(AppMapEntityUtils.mmName(metricPrefix));
                
            
        case BUSINESS_TXCOMP:
        case CUSTOMER_EXPERIENCE:
        case FRONTEND_HEALTH:
        case BACKEND:
            return TriageMapAlertDescriptor.mmName(AppMapEntityUtils.mmName(metricPrefix));
            
        // Any entity type outside the eight listed also ends as a badly formed name.
        default:
            throw new BadlyFormedNameException ();
        }
    }
}
