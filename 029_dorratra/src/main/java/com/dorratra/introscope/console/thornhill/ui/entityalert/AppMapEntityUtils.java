/*
 * Maps an agent metric prefix to the application map entity it denotes, in five forms: a display
 * name, the entity's metadata name (mmName), an existing entity from the map entity manager, a
 * newly created entity, or a parent prefix. Each method that inspects a prefix first classifies it
 * into an EntityAlertEntityType and then switches on that type. The find methods build the mmName
 * with mmName(prefix) and pass it to the manager's type-specific lookup. For customer experience
 * entities, mmName calls getParentPrefixFromMetricPrefix, because their name is keyed by a rebuilt
 * business-service prefix. The lookup and create methods turn any exception into null, while
 * mmName lets its exceptions through.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.introscope.appmap.common.mm.descriptor.BackendCallByFEDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.BackendCallGroupByFEDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.BusinessServiceDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.BusinessTransactionDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.BusinessTxnComponentDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.CustomerExperienceDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.FrontendDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.FrontendHealthDescriptor;
import com.dorratra.introscope.console.thornhill.AllManagersHandle;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillCustomerExperienceMetricPath;
import com.dorratra.introscope.console.thornhill.manager.mapentity.MapEntityManager;
import com.dorratra.introscope.console.thornhill.manager.mapentity.ThornhillMapEntity;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.alert.Messages;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.EntityAlertEntityType;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.appmap.KAppMapConstants;

public class AppMapEntityUtils implements KAppMapConstants {

    /**
     * Builds a human-readable label from the prefix's pipe-separated path. Known types pick
     * particular segments counted from the end and format them through localized Messages
     * patterns; any other prefix simply shows its last segment. The component, health and group
     * cases need at least two segments and backends need three, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public static String getEntityNameFromMetricPrefix (AgentMetricPrefix metricPrefix) {
        // String.split takes a regular expression, so the pipe is escaped to be matched literally.
        String[] segments = metricPrefix.getPathURL().split("\\|");
        int segCnt = segments.length;
        
        EntityAlertEntityType entityType = EntityAlertEntityType.fromAgentMetricPrefix(metricPrefix);
        if (entityType == null) {
            return segments[segCnt-1];
        }
        
        switch (entityType) {
        case BUSINESS_SVC:
        case BUSINESS_TX:
        case FRONTEND:
            return metricPrefix.getLastSegment();
            
        case BUSINESS_TXCOMP:
            // Transaction components pair the second-to-last and last segments; for example, x|y|z
            // gives y and z.
            return Messages.getString ("EntityName.Business.BTC", segments[segCnt-2], segments[segCnt-1]);
            
        case CUSTOMER_EXPERIENCE:
            return Messages.getString ("EntityName.Business.CE", segments[segCnt-1], "Customer Experience"); //$NON-NLS-1$ //$NON-NLS-2$ TODO localize
            
        case FRONTEND_HEALTH:
            // The health and group cases name the frontend from the second-to-last segment and
            // pass fixed English text as the second argument.
            return Messages.getString ("EntityName.FrontEnd.Health", segments[segCnt-2], "Health"); //$NON-NLS-1$ //$NON-NLS-2$
            
        case BACKEND_GRP:
            return Messages.getString ("EntityName.BackEnd.Group", segments[segCnt-2], "Backend Calls"); //$NON-NLS-1$ //$NON-NLS-2$
            
        case BACKEND:
            // For a backend path a|b|c|d, the label combines b and d (third from last and last). A
            // last segment of exactly WebServices selects the CallsVia wording instead of the
            // plain Calls wording.
            if (segments[segCnt-1].equals("WebServices")) { //$NON-NLS-1$
                return Messages.getString("EntityName.BackEnd.CallsVia", segments[segCnt-3], segments[segCnt-1]); //$NON-NLS-1$
            }
            else {
                return Messages.getString("EntityName.BackEnd.Calls", segments[segCnt-3], segments[segCnt-1]); //$NON-NLS-1$
            }
            
        default:
            return segments[segCnt-1];
        }
    }
    
    
    public static String getEntityNameFromMetricPath (ThornhillMetricPath metricPath) {
        // Customer experience paths are named from their TESS metric prefix, matching the alert
        // lookup in AppMapEntityAlertUtils.
        AgentMetricPrefix prefix = (metricPath instanceof ThornhillCustomerExperienceMetricPath) ?
                ((ThornhillCustomerExperienceMetricPath) metricPath).getTESSMetricPrefix().getAgentMetricPrefix() :
                    metricPath.getMetricPrefix().getAgentMetricPrefix();

        return getEntityNameFromMetricPrefix (prefix);
    }
    
    
    /**
     * Finds the existing map entity for the prefix by calling the manager's per-type find-by-name
     * method with the mmName computed below. Returns null when the type is unknown, the name
     * cannot be built, or the manager throws; what a missing entity yields is up to the manager.
     */
    public static ThornhillMapEntity getMapEntityFromMetricPrefix (IUserInterfaceServices uiServices, AgentMetricPrefix metricPrefix) {
        EntityAlertEntityType entityType = EntityAlertEntityType.fromAgentMetricPrefix(metricPrefix);
        MapEntityManager mgr = uiServices.getAllManagersHandle().getMapEntityManager();
        ThornhillMapEntity mapEntity = null;
        
        try {
            // Switching on a null entity type throws NullPointerException, which the catch
            // converts to null like any other failure.
            switch (entityType) {
            case BUSINESS_SVC:
                mapEntity = mgr.findBusinessServiceByName(mmName (metricPrefix));
                break;
                
            case BUSINESS_TX:
                mapEntity = mgr.findBusinessTransactionByName(mmName (metricPrefix));
                break;
                
            case BUSINESS_TXCOMP:
                mapEntity = mgr.findBusinessTxnComponentByName(mmName (metricPrefix));
                break;
                
            case FRONTEND:
                mapEntity = mgr.findFrontendByName(mmName (metricPrefix));
                break;
                
            case CUSTOMER_EXPERIENCE:
                mapEntity = mgr.findCustomerExperienceByName(mmName (metricPrefix));
                break;
                
            case FRONTEND_HEALTH:
                mapEntity = mgr.findFrontendHealthByName(mmName (metricPrefix));
                break;
                
            case BACKEND_GRP:
                mapEntity = mgr.findBackendCallGroupByName(mmName (metricPrefix));
                break;
                
            case BACKEND:
                mapEntity = mgr.findBackendCallByName(mmName (metricPrefix));
                break;
                
            default:
                // do nothing.  mapEntity should be null.
            }
        } catch (Exception e) {
            mapEntity = null;
        }
        
        return mapEntity;
    }
    
    
    /**
     * Same dispatch as the overload above, for callers that hold the AllManagersHandle directly
     * instead of the UI services; a change to one switch needs the same change in the other.
     */
    public static ThornhillMapEntity getMapEntityFromMetricPrefix (AllManagersHandle allManagersHandle, AgentMetricPrefix metricPrefix) {
        EntityAlertEntityType entityType = EntityAlertEntityType.fromAgentMetricPrefix(metricPrefix);
        MapEntityManager mgr = allManagersHandle.getMapEntityManager();
        ThornhillMapEntity mapEntity = null;
        
        try {
            switch (entityType) {
            case BUSINESS_SVC:
                mapEntity = mgr.findBusinessServiceByName(mmName (metricPrefix));
                break;
                
            case BUSINESS_TX:
                mapEntity = mgr.findBusinessTransactionByName(mmName (metricPrefix));
                break;
                
            case BUSINESS_TXCOMP:
                mapEntity = mgr.findBusinessTxnComponentByName(mmName (metricPrefix));
                break;
                
            case FRONTEND:
                mapEntity = mgr.findFrontendByName(mmName (metricPrefix));
                break;
                
            case CUSTOMER_EXPERIENCE:
                mapEntity = mgr.findCustomerExperienceByName(mmName (metricPrefix));
                break;
                
            case FRONTEND_HEALTH:
                mapEntity = mgr.findFrontendHealthByName(mmName (metricPrefix));
                break;
                
            case BACKEND_GRP:
                mapEntity = mgr.findBackendCallGroupByName(mmName (metricPrefix));
                break;
                
            case BACKEND:
                mapEntity = mgr.findBackendCallByName(mmName (metricPrefix));
                break;
                
            default:
                // do nothing.  mapEntity should be null.
            }
        } catch (Exception e) {
            mapEntity = null;
        }
        
        return mapEntity;
    }
    
    
    /**
     * method will only create a ThornhillMapEntity for entities that are derived from runtime metrics,
     * ie. Business Transaction Definition, Business Transaction Component, Customer Experience,
     * FrontEnd Health and Backend.
     * 
     * @param allManagersHandle handle providing the map entity manager
     * @param metricPrefix the metric prefix of the entity to create
     * @return the created ThornhillMapEntity or null if the object cannot be created.
     */
    public static ThornhillMapEntity createMapEntityFromMetricPrefix (AllManagersHandle allManagersHandle, AgentMetricPrefix metricPrefix) {
        // This overload creates five types. Business services, frontends and backend groups fall
        // to the default and return null, so those entities can be found but not created here.
        EntityAlertEntityType entityType = EntityAlertEntityType.fromAgentMetricPrefix(metricPrefix);
        MapEntityManager mgr = allManagersHandle.getMapEntityManager();
        ThornhillMapEntity mapEntity = null;
        
        try {
            switch (entityType) {
            case BUSINESS_TX:
                mapEntity = mgr.createBusinessTransaction(metricPrefix);
                break;
                
            case BUSINESS_TXCOMP:
                mapEntity = mgr.createBusinessTxnComponent(metricPrefix);
                break;
                
            case CUSTOMER_EXPERIENCE:
                mapEntity = mgr.createCustomerExperience(metricPrefix);
                break;
                
            case FRONTEND_HEALTH:
                mapEntity = mgr.createFrontendHealth(metricPrefix);
                break;
                
            case BACKEND:
                mapEntity = mgr.createBackendCallByFE(metricPrefix);
                break;
                
            default:
                // do nothing.  mapEntity should be null.
            }
        } catch (Exception e) {
            mapEntity = null;
        }
        
        return mapEntity;
    }
    
    
    /**
     * method will only create a ThornhillMapEntity for entities that are derived from runtime metrics,
     * ie. Business Transaction Component, Customer Experience,
     * FrontEnd Health and Backend.
     * 
     * @param uiServices UI services providing the map entity manager
     * @param metricPrefix the metric prefix of the entity to create
     * @return the created ThornhillMapEntity or null if the object cannot be created.
     */
    public static ThornhillMapEntity createMapEntityFromMetricPrefix (IUserInterfaceServices uiServices, AgentMetricPrefix metricPrefix) {
        // Unlike the AllManagersHandle overload, this one does not create business transactions,
        // leaving four creatable types; a business transaction prefix returns null.
        EntityAlertEntityType entityType = EntityAlertEntityType.fromAgentMetricPrefix(metricPrefix);
        MapEntityManager mgr = uiServices.getAllManagersHandle().getMapEntityManager();
        ThornhillMapEntity mapEntity = null;
        
        try {
            switch (entityType) {
            case BUSINESS_TXCOMP:
                mapEntity = mgr.createBusinessTxnComponent(metricPrefix);
                break;
                
            case CUSTOMER_EXPERIENCE:
                mapEntity = mgr.createCustomerExperience(metricPrefix);
                break;
                
            case FRONTEND_HEALTH:
                mapEntity = mgr.createFrontendHealth(metricPrefix);
                break;
                
            case BACKEND:
                mapEntity = mgr.createBackendCallByFE(metricPrefix);
                break;
                
            default:
                // do nothing.  mapEntity should be null.
            }
        } catch (Exception e) {
            mapEntity = null;
        }
        
        return mapEntity;
    }
    
    
    /**
     * Returns the prefix of the entity one level up. It returns null for top-level types (business
     * services, business transactions, frontends), for unknown prefixes, and for a customer
     * experience prefix whose rebuilt name is rejected.
     */
    public static AgentMetricPrefix getParentPrefixFromMetricPrefix (AgentMetricPrefix metricPrefix) {
        EntityAlertEntityType entityType = EntityAlertEntityType.fromAgentMetricPrefix(metricPrefix);
        if (entityType == null) {
            return null;
        }
        
        switch (entityType) {
        case BUSINESS_SVC:
        case BUSINESS_TX:
        case FRONTEND:
            return null;

        case BUSINESS_TXCOMP:
        case FRONTEND_HEALTH:
        case BACKEND_GRP:
        case BACKEND:
            // Child entities take their parent prefix by cutting the path at segment index
            // segmentCount-2; for a four-segment prefix, that is
            // getPrefixPathIncludingSegmentN(2).
            return metricPrefix.getPrefixPathIncludingSegmentN(metricPrefix.getSegmentCount()-2);
            
        case CUSTOMER_EXPERIENCE:
            try {
                // A customer experience parent is not a truncation: a fresh three-segment prefix
                // is built from the literal By Business Service followed by this prefix's segments
                // 1 and 3, which must exist.
                return AgentMetricPrefix.getAgentMetricPrefix(
                        new String[] {
                                "By Business Service", //$NON-NLS-1$
                                metricPrefix.getSegment(1), 
                                metricPrefix.getSegment(3)});
            } catch (BadlyFormedNameException e) {
                // falls through; returns null below
            }

        // A rejected customer experience prefix falls through from the catch to here, and both
        // paths end at the null return below.
        default:
            // do nothing.  returns null below
        }
        return null;
    }
    
    
    /**
     * Picks the descriptor class whose mmName matches the entity type. Descriptor exceptions
     * propagate, and a null type makes the switch throw NullPointerException.
     */
    public static String mmName (AgentMetricPrefix metricPrefix) throws BadlyFormedNameException {
        EntityAlertEntityType entityType = EntityAlertEntityType.fromAgentMetricPrefix(metricPrefix);
        
        switch (entityType) {
        case BUSINESS_SVC:
            return BusinessServiceDescriptor.mmName (metricPrefix);

        case BUSINESS_TX:
            return BusinessTransactionDescriptor.mmName (metricPrefix);
            
        case BUSINESS_TXCOMP:
            return BusinessTxnComponentDescriptor.mmName (metricPrefix);
            
        case FRONTEND:
            return FrontendDescriptor.mmName (metricPrefix);
            
        case CUSTOMER_EXPERIENCE:
            // The customer experience name is derived from the rebuilt business-service parent
            // prefix rather than from the prefix itself; if that parent is null, the descriptor
            // receives null.
            return CustomerExperienceDescriptor.mmName (getParentPrefixFromMetricPrefix (metricPrefix)) ;
        
        case FRONTEND_HEALTH:
            return FrontendHealthDescriptor.mmName (metricPrefix);

        case BACKEND_GRP:
            return BackendCallGroupByFEDescriptor.mmName (metricPrefix) ;
            
        case BACKEND:
            return BackendCallByFEDescriptor.mmName (metricPrefix);
            
        default:
            // Reached only by an entity type outside the eight listed; the find methods then
            // search with a null name.
            return null;
        }
        
    }
}
