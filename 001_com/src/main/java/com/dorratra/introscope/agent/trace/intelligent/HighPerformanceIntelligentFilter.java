package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IIntelligentInstrumentationFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

// class the implements the high-performance intelligent instrumentation filter
// this filter decides whether to disable or reduce the tracing/dynamic instrumentation based on the current transaction overhead
// at any time, the instrumentation can be at one of several throttle states, based on the number and overhead of transactions
public class HighPerformanceIntelligentFilter implements IIntelligentInstrumentationFilter
{
    private static volatile IAgent                                             fAgent                    = null;
    private static HighPerformanceIntelligentFilter                            fFilter                   = null;
    private static HighPerformanceIntelligentTransactionTraceFilter            fTransactionTraceFilter   = null;
    private static HighPerformanceIntelligentErrorSnapshotFilter               fErrorTraceFilter         = null;
    private static boolean                                                     fInitialized              = false;

    /**
     * Order matters: the filter and both sub-filters are set before AgentShim.getAgent, which
     * throws while the agent is not available, so a later initialize can still use them.
     */
    static
    {
        try{
            fFilter                     = new HighPerformanceIntelligentFilter();
            fTransactionTraceFilter     = HighPerformanceIntelligentTransactionTraceFilter.getInstance();
            fErrorTraceFilter           = HighPerformanceIntelligentErrorSnapshotFilter.getInstance();
            fAgent                      = AgentShim.getAgent();
            if (fAgent!=null) {
                initialize();
            }
        }catch (AgentNotAvailableException ex){
            // agent not available yet; initialization is retried later
        }
    }

    // private constructor for singleton pattern
    private HighPerformanceIntelligentFilter()
    {
    }

    //Will return true if the Intelligent Filter is initalized
    public static boolean isInitialized()
    { return fInitialized;
    }

    /**
     * Sets fInitialized only when an agent was found, so later calls can still finish the setup.
     */
    public static void initialize()
    {
        if( fInitialized)
        {
            return;
        }

        IAgent agent = getAgent();
        if (agent!=null) {
            // Registering as an event listener is what makes noticeEvent feed the interval
            // counters.
            agent.addEventListener( fFilter);
            fTransactionTraceFilter.initialize( agent);
            fErrorTraceFilter.initialize( agent);
            fInitialized = true;
            agent.IAgent_getModuleFeedback().info("HighPerformanceIntelligentFilter is initialized");
        }
    }

    // static method to return the singleton instance of the intelligent instrumentation filter
    public static HighPerformanceIntelligentFilter getInstance()
    {
        return fFilter;
    }

    // should be passed any time an event gets queued
    public void noticeEvent( TransactionComponentData root)
    {
        IAgent agent = getAgent();

        // check if the event is a transaction trace, error snapshot, or some other type of event
        String eventType = root.getParameterValue( "Trace Type");
        if( eventType.equals( "Normal") || eventType.equals( "Sampled"))
        {
            fTransactionTraceFilter.updateTransactionCounter( agent, root, getTotalComponentsFromTCD(root));
        } else if( eventType.equals( "ErrorSnapshot"))
        {
            fErrorTraceFilter.updateErrorCounter( agent, root, getTotalComponentsFromTCD(root));
        }
    }

    // get the current transaction throttle state
    public int getTransactionTraceThrottleState()
    {
        return fTransactionTraceFilter.getTransactionTraceThrottleState();
    }

    // get the maximum number of components to allow in a single transaction trace
    public int getSingleTransactionTraceComponentsMax()
    {
        return fTransactionTraceFilter.getSingleTransactionTraceComponentsMax();
    }

    // get the transaction response threshold factor
    public int getTransactionResponseThresholdFactor()
    {
        return fTransactionTraceFilter.getTransactionResponseThresholdFactor();
    }

    // get the current error snapshot throttle state
    public int getErrorSnapshotThrottleState()
    {
        return fErrorTraceFilter.getErrorSnapshotThrottleState();
    }

    // get the maximum number of components to allow in a single error snapshot
    public int getSingleErrorSnapshotComponentsMax()
    {
        return fErrorTraceFilter.getSingleErrorSnapshotComponentsMax();
    }

    /**
     * Retries the agent lookup on every call while it is null. Any exception is swallowed and null
     * is returned.
     */
    public static IAgent getAgent()
    {
        if (fAgent == null)
        {
            try
            {
                fAgent = AgentShim.getAgent();
            }
            catch (Exception e)
            {
                // ignore.
            }
        }

        return fAgent;
    }

    public static void logMessageDebug( String errorMessage, Throwable th)
    {
        // for now, send out the information to the debug channel of agent logging.
        IAgent agent = getAgent();
        if( agent != null)
        {
            if( agent.IAgent_getModuleFeedback().isDebugEnabled()){
            agent.IAgent_getModuleFeedback().debug( errorMessage);
            }
        }
    }

    /**
     * Falls back to 1 when "Total Methods" is missing, blank or not a number. " 12 " passes the
     * blank check, but parseInt does not trim, so it also gives 1.
     */
    public static int getTotalComponentsFromTCD(TransactionComponentData root)
    {
        String totalComponentsStr = root.getParameterValue("Total Methods");
        int totalComponents = 1;
        if( totalComponentsStr != null && totalComponentsStr.trim().length() > 0)
        {
            try{
                totalComponents = Integer.parseInt( totalComponentsStr);
            }
            catch(NumberFormatException ex)
            {
                // just use 1
                logMessageDebug( "getTotalComponentsFromTCD() cannot find total Components. totalComponentsStr: " + totalComponentsStr, ex);
            }
        }

        return totalComponents;
    }

}
