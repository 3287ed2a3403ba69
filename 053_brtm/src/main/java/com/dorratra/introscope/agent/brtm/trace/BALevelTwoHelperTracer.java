package com.dorratra.introscope.agent.brtm.trace;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.HttpServletTracer.MutableInteger;
import com.dorratra.introscope.agent.brtm.trace.common.PPSimpleTracer;
import com.dorratra.introscope.agent.brtm.utilities.EncryptionDecryptionUtils;
import com.dorratra.introscope.agent.brtm.utilities.InternalDataUtils;
import com.dorratra.introscope.agent.trace.BTThreadLocalAdministrator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.feedback.DelegatingFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

/**
 * Works like the level one tracer but adds the encrypted simple class name as "apmServletName". It
 * does no cookie lookup and adds no agent info map.
 */
public class BALevelTwoHelperTracer extends PPSimpleTracer implements ITracer {

    // feedback module
    private static final Module BA_MODULE = new Module("BrowserAgent");

    private static IAgent agent = null;
    // note: feedback is a delegating feedback channel
    private static IModuleFeedbackChannel feedback = null;

    /**
     * Computed once per instance in the constructor.
     */
    private String servletName = null;

    ////////////////
    // RECURSION CHECK
    ////////////////
    // Recursive calls are not desired in any tracers unless flat out requested through ReentrancyLevel.
    // Only the outermost call in a recursion is handled, so a dedicated per-thread depth counter is used.
    private static ThreadLocal stackDepthLocal = new ThreadLocal() {
        public Object initialValue() {
            return new MutableInteger();
        }
    };

    public BALevelTwoHelperTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject) throws AgentNotAvailableException
    {
        super(agent, parameters, probeIdentification, sampleTracedObject);

        this.agent = agent;
        this.feedback = new DelegatingFeedbackChannel(agent.IAgent_getModuleFeedback(), BA_MODULE);

        servletName = getServletName(probeIdentification, feedback);
    }

    /**
     * A null or empty name is returned unchanged; any other name is returned in encrypted form.
     */
    private String getServletName(ProbeIdentification probeIdentification, IModuleFeedbackChannel feedback2) {
        String servletName = probeIdentification.getRuntimeSimpleClassName();
        if (servletName != null && servletName.length() > 0) {
            servletName = EncryptionDecryptionUtils.encrypt(servletName, feedback);
        }
        return servletName;
    }

    /**
     * Unlike the level one tracer, there is no enabled check here, so the counter is updated on
     * every call.
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {

        // update nesting level & response decoration state
        // Even though the esoteric control flows are not expected, it's safe to be defensive.

        MutableInteger nestingLevel = ((MutableInteger) stackDepthLocal.get());

        // The increment comes before the early returns, so the decrement in finishTrace always
        // stays paired with it.
        nestingLevel.inc();

        // this check will prevent the header injection on recursive calls
        if (nestingLevel.getValue() > 1)
            return;

        // if HttpSevlet signature
        if (invocationData.getInvocationParameterCount() < 2)
            return;

        Object shouldAddResponseDecoration = BTThreadLocalAdministrator.getInstance().get("shouldAddResponseCookie");

        // A missing or non-Boolean flag is treated as false.
        if (!(shouldAddResponseDecoration instanceof Boolean))
            return;

        if (!((Boolean) shouldAddResponseDecoration).booleanValue())
            return;

        // The servlet name goes in first. Entries added later with the same key overwrite it, and
        // the thread-local "agentInfo" entries are added last.
        Map<String, String> paramsAll = new HashMap<String, String>();
        // put the servlet name into the paramsAll
        if (servletName != null && servletName.length() > 0)
            paramsAll.put("apmServletName", servletName);
        else {
            if (feedback.isTraceEnabled())
                feedback.trace(BA_MODULE, "can not get servlet name");
        }

        Map httpParams = invocationData.getServletParameterMap();
        if (httpParams != null) {
            // get UserIdWebAppNameMap from InvocationData
            // add the usrID and webappName into paramsAll
            InternalDataUtils.addUserIDWebappName(httpParams, feedback, paramsAll);
        }

        // get browserAgent statistic or associated parameters
        Object params = BTThreadLocalAdministrator.getInstance().get("agentInfo");
        if (params instanceof Map) {
            paramsAll.putAll((Map) params);
        }

        BTThreadLocalAdministrator.getInstance().insert("agentInfo", paramsAll);
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
        // update depth of current call stack
        MutableInteger nestingLevel = ((MutableInteger) stackDepthLocal.get());
        // Pairs with the increment in startTrace; only the outermost finish reaches zero.
        nestingLevel.dec();

        // check of response decoration is deep in recursive call stack
        if (nestingLevel.getValue() > 0)
            return;

        // nothing to do
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
        // shut off in old agent mode or when APM data response decoration is disabled
        boolean isAgentOldMode = agent.IAgent_getComponentTracer().isAgentOldMode();
        // Returns true in old agent mode, or when APM data response decoration is disabled.
        return !(isAgentOldMode ? Boolean.FALSE : BTThreadLocalAdministrator.getInstance().isResponseDecorationAPMDataEnabled());
    }
}
