package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.enterprise.IServerConnectionObserver;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.AFilterListTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.AndTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.CEMBusinessTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.OrTransactionTraceFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton listener that counts, for each business transaction name, how many CEM trace filters
 * are open, so tracers can ask whether a snap trace is wanted for a transaction.
 */
public class CEMFilterHelper implements ICEMFilterListener, IServerConnectionObserver {
    /**
     * Created eagerly. The map is static as well, so every caller shares one set of counts.
     */
    private static CEMFilterHelper kInstance = new CEMFilterHelper();

    private CEMFilterHelper() {
    }
    
    /** 
     * A map used to keep track of what BTs have snap trace requests pending for them.
     * 
     * The key is the name of the BT and the value is a Int which is the number of open sessions for that BT
     */
    private static HashMap kPublishedBTs = new HashMap();

    public static CEMFilterHelper getInstance() {
        return kInstance;
    }


    /**
     * Counting one filter per call means two filters for the same name need two removals before
     * the name is dropped. The map is a plain HashMap, so every access locks on it.
     */
    public void cemFilterCreated(CEMBusinessTransactionTraceFilter cemFilterInfo) {
        synchronized(kPublishedBTs){
            Integer openBtSessions = (Integer) kPublishedBTs.get(cemFilterInfo.getBusinessTransactionName());
            if (openBtSessions == null) {
                openBtSessions = 1;
            } else {
                openBtSessions = openBtSessions.intValue() + 1;
            }
            kPublishedBTs.put(cemFilterInfo.getBusinessTransactionName(), openBtSessions);
        }
    }

    /**
     * Each element is counted in order. A null array throws before anything is counted.
     */
    public void cemFilterCreated(CEMBusinessTransactionTraceFilter[] cemFilterInfo) {
        for (int i = 0; i < cemFilterInfo.length; i++) {
            cemFilterCreated(cemFilterInfo[i]) ;
        }
        
    }

    /**
     * A count of 1 removes the entry rather than storing 0, so a name is in the map exactly while
     * its count is at least 1. Removing a name with no entry does nothing, so the count never goes
     * negative.
     */
    public void cemFilterRemoved(CEMBusinessTransactionTraceFilter cemFilter) {
        synchronized(kPublishedBTs){
            Integer openBtSessions = (Integer) kPublishedBTs.get(cemFilter.getBusinessTransactionName());
            if (openBtSessions != null) {
                int count = openBtSessions;
                if (count == 1) {
                    kPublishedBTs.remove(cemFilter.getBusinessTransactionName());
                } else {
                    kPublishedBTs.put(cemFilter.getBusinessTransactionName(), count - 1);
                }
            }
            //else there is no open filter for this bt so just ignore this call since we have no state to adjust.
        }        
    }

    public void cemFilterRemoved(CEMBusinessTransactionTraceFilter[] cemFilterInfo) {
        for (int i = 0; i < cemFilterInfo.length; i++) {
            cemFilterRemoved(cemFilterInfo[i]) ;
        }        
    }

    /**
     * True while at least one filter for this name is still open.
     */
    public boolean isTraceRequestedFor(String btName) {
        synchronized(kPublishedBTs){
            return kPublishedBTs.containsKey(btName);
        }
    }

    /**
     * Only AND filters can carry CEM filters here. The CEM filters found inside are counted in the
     * same way as direct creation.
     */
    public void agentControlAddTTFilter(ITransactionTraceFilter filter) {
        if (!(filter instanceof AndTransactionTraceFilter)) {
            //filter is other type, ignore this call;
            return;
        } else {
            //filter is an and filter, determine if it contains a CEM filter
            //if it does, record the BTs for which snap traces are requested.
            AndTransactionTraceFilter cemAndThresholdTransactionTraceFilter = (AndTransactionTraceFilter) filter;
            CEMBusinessTransactionTraceFilter[] containedCEMFilterArray = getContainedCEMFilters(cemAndThresholdTransactionTraceFilter);
            if (containedCEMFilterArray != null) {
                cemFilterCreated(containedCEMFilterArray);
            }
        }
    }

    /**
     * Must see the same filter structure as the add call; otherwise the counts stay raised and the
     * name keeps reporting a trace request.
     */
    public void agentControlRemoveTTFilter(ITransactionTraceFilter filter) {
        if (!(filter instanceof AndTransactionTraceFilter)) {
            //filter is other type, ignore this call;
            return;
        } else {
            //filter is an and filter, determine if it contains a CEM filter
            //if it does, release the snap trace requests for those BTs.
            AndTransactionTraceFilter cemAndThresholdTransactionTraceFilter = (AndTransactionTraceFilter) filter;
            CEMBusinessTransactionTraceFilter[] containedCEMFilterArray = getContainedCEMFilters(cemAndThresholdTransactionTraceFilter);
            if (containedCEMFilterArray != null) {
                cemFilterRemoved(containedCEMFilterArray);
            }
        }
    }
    
    public void agentControlSetReportingState(boolean b) {

    }

    public void agentControlStartReportingMetric(AgentMetric agentMetric) {

    }

    public void agentControlStopReportingMetric(AgentMetric agentMetric) {

    }
    
    public void serverConnected() {

    }

    public void serverConnectionCycleFailed(int i) {

    }

    public void serverDisconnected() {
    }
    
    
    /**
     * The scan stops at the first child that is either a CEM filter or an OR filter. A direct CEM
     * filter is returned alone. An OR filter returns all its CEM children, which may be an empty
     * array. Later children are not examined. Null means neither kind was found, and callers check
     * for it.
     */
    public CEMBusinessTransactionTraceFilter[] getContainedCEMFilters(AndTransactionTraceFilter andCEMTransactionTraceFilter) {
        List cemFilters = new ArrayList();
        ITransactionTraceFilter[] fFilters = andCEMTransactionTraceFilter.getContainedTransactionFilters();
        for (int i = 0; i < fFilters.length; i++) {
            int filterType = fFilters[i].ITransactionTraceFilter_getFilterType();
            if (CEMBusinessTransactionTraceFilter.getFilterType() == filterType) {
                cemFilters.add(fFilters[i]);
                return (CEMBusinessTransactionTraceFilter[]) cemFilters.toArray(new CEMBusinessTransactionTraceFilter[0]);
            } else if (OrTransactionTraceFilter.getFilterType() == filterType) {
                //look at the contained BT Filters
                ITransactionTraceFilter[] filtersArray = ((AFilterListTransactionTraceFilter)fFilters[i]).getContainedTransactionFilters();
                for (int j = 0; j < filtersArray.length; j++) {
                    filterType = filtersArray[j].ITransactionTraceFilter_getFilterType();
                    if (CEMBusinessTransactionTraceFilter.getFilterType() == filterType) {
                        cemFilters.add(filtersArray[j]);
                    }
                }
                return (CEMBusinessTransactionTraceFilter[]) cemFilters.toArray(new CEMBusinessTransactionTraceFilter[0]);
            }
        }
        
        return null;
    }

}
