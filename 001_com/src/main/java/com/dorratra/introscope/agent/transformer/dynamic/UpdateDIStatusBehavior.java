/*
 * Reports this agent's dynamic instrumentation status code to the agent bridge service as a named,
 * timestamped command. checkExecuteCondition decides whether a check is due, which is when the
 * status is negative or a broadcast is forced. executeOnAgent and executeOnAgentWhenRegistered
 * read the status and store it in fCode, and brodcastToAgentBridgeService sends fCode. fCode
 * starts at Integer.MAX_VALUE and returns to it on register or unregister, so the first status
 * read in executeOnAgent counts as a change.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.AbstractTimestampedCommand;
import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.feedback.Module;

public class UpdateDIStatusBehavior extends AbstractTimestampedCommand
{
    /**
     * This is the last status stored for sending; 0x7fffffff is Integer.MAX_VALUE and marks that
     * nothing has been stored yet.
     */
    private int fCode;
    private IDynamicInstrumentationTransformer fTransformer;
    private static final String kDIStatusCheckedBehaviorName = "DIStatusCheckBehavior";
    private static final Module kModule;
    
    public UpdateDIStatusBehavior(IAgent agent, IDynamicInstrumentationTransformer transformer)
    {
        super(agent);
        fCode = 0x7fffffff;
        fTransformer = transformer;
    }

    protected void brodcastToAgentBridgeService(IAgentBridgeService bridgeService)
        throws ConnectionException
    {
        // Sends whatever code either execute method last stored in fCode.
        bridgeService.handleClientDynamicStatusChanged(fCode);
        if (getFeedback().isDebugEnabled(kModule))
            getFeedback().debug(kModule, (new StringBuilder()).append("Success in broadcasting DI status: ").append(fCode).toString());
    }

    protected boolean checkExecuteCondition()
    {
        try
        {
            boolean forceBroadcast = fTransformer.getDynamicInstrumentationService().isForcedBroadcast();
            int newStatus = fTransformer.getDynamicInstrumentationStatusCode(false);
            // Any negative status, e.g. -1, or a forced broadcast gives true; a status of 0 or
            // more with no force gives false.
            boolean needToBroadcast = newStatus < 0 || forceBroadcast;
            if (getFeedback().isTraceEnabled(kModule))
                getFeedback().trace(kModule, (new StringBuilder()).append("check if checking status: ").append(needToBroadcast).append("; new status = ").append(newStatus).append("; forceBroadcast = ").append(forceBroadcast).toString());
            // When the forced flag is set, the service's forceBroadcast is also called here,
            // besides the flag being reported through the return value.
            if (forceBroadcast)
                fTransformer.getDynamicInstrumentationService().forceBroadcast();
            return needToBroadcast;
        }
        catch (Exception ex)
        {
            if (getFeedback().isTraceEnabled(kModule))
                getFeedback().trace(kModule, "Exception when checking the DI status", ex);
        }
        // An exception while checking is only traced, and the method then reports false.
        return false;
    }

    protected boolean executeOnAgent(IAgent agent)
    {
        int newStatus = fTransformer.getDynamicInstrumentationStatusCode(true);
        boolean forceBroadcast = fTransformer.getDynamicInstrumentationService().isForcedBroadcast();
        if (getFeedback().isTraceEnabled(kModule))
            getFeedback().trace(kModule, (new StringBuilder()).append("new status: ").append(newStatus).append("; old status: ").append(fCode).append("; Force broadcasting: ").append(forceBroadcast).toString());
        // An unchanged status with no forced broadcast returns false and leaves fCode alone, e.g.
        // fCode 3 and new status 3 give false, while new status 5 stores 5 and gives true.
        if (newStatus == fCode && !forceBroadcast)
        {
            return false;
        } else
        {
            fCode = newStatus;
            return true;
        }
    }

    protected boolean executeOnAgentWhenRegistered(IAgent agent)
    {
        int newStatus = fTransformer.getDynamicInstrumentationStatusCode(true);
        // Unlike executeOnAgent, this accepts only non-negative codes and returns true even when
        // the code equals fCode; a negative code leaves fCode unchanged.
        if (newStatus >= 0)
        {
            fCode = newStatus;
            return true;
        } else
        {
            return false;
        }
    }

    protected void onBroadcastSuccess()
    {
        if (getFeedback().isDebugEnabled(kModule))
            getFeedback().debug(kModule, "Success in broadcasting DI status");
    }

    protected void onRegister()
    {
        // Resetting to the marker makes the next executeOnAgent treat any real status as new.
        fCode = 0x7fffffff;
        if (getFeedback().isDebugEnabled(kModule))
            getFeedback().debug(kModule, "Registered DI status update behavior");
    }

    protected void onUnregister()
    {
        fCode = 0x7fffffff;
        if (getFeedback().isDebugEnabled(kModule))
            getFeedback().debug(kModule, "Uunregistered DI status update behavior");
    }

    protected String getName()
    {
        return "DIStatusCheckBehavior";
    }

    protected boolean forceRetry()
    {
        return true;
    }

    protected void onBroadcastFailure()
    {
        if (getFeedback().isDebugEnabled(kModule))
            getFeedback().debug(kModule, "Unsuccess in broadcasting DI status");
    }

    static 
    {
        kModule = new Module("DIStatusCheckBehavior");
    }
}
