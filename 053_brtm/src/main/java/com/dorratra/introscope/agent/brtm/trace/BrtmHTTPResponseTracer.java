/*
 * Decorates the HTTP response at most once per outermost traced call on each thread. A per-thread
 * depth counter lets only the first level run the decoration. A probe on setContentType runs it
 * again when it finishes. Decoration records an end time in the thread-local store. It then calls
 * a wrapper factory method reflectively on the traced object, but only if no response wrapper was
 * created, cookie decoration is requested and no cookie has been created yet. The tracer shuts off
 * in old agent mode or when response decoration is disabled.
 */
package com.dorratra.introscope.agent.brtm.trace;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.HttpServletTracer.MutableInteger;
import com.dorratra.introscope.agent.brtm.trace.common.PPSimpleTracer;
import com.dorratra.introscope.agent.brtm.utilities.KBRTMConstants;
import com.dorratra.introscope.agent.brtm.utilities.WrapperFactoryUtils;
import com.dorratra.introscope.agent.trace.BTThreadLocalAdministrator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.feedback.DelegatingFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class BrtmHTTPResponseTracer extends PPSimpleTracer implements ITracer {
    private static final String SET_CONTENT_TYPE = "setContentType";

    // feedback module
    private static final Module BRTM_MODULE = new Module("BrowserAgent");

    private static IAgent agent = null;

    public static final String[] methodNames = KBRTMConstants.methodNames;

    public static final String[] overrideClassName = KBRTMConstants.overrideClassName;
    
    /**
     * Each thread gets its own MutableInteger. startTrace increments it and finishTrace decrements
     * it, so each start must be paired with a finish or later calls on that thread stay
     * suppressed.
     */
    private static ThreadLocal stackDepthLocal = new ThreadLocal() {
        public Object initialValue() {
            return new MutableInteger();
        }
    };

    public BrtmHTTPResponseTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject) throws AgentNotAvailableException
    {
        super(agent, parameters, probeIdentification, sampleTracedObject);

        this.agent = agent;
        new DelegatingFeedbackChannel(agent.IAgent_getModuleFeedback(), BRTM_MODULE);
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {

        MutableInteger nestingLevel = ((MutableInteger) stackDepthLocal.get());

        // The increment comes before the depth check so that nested finishes stay balanced. For
        // example, outer start gives 1 and decorates, inner start gives 2 and is skipped, inner
        // finish gives 1, outer finish gives 0.
        nestingLevel.inc();

        // this check will prevent the header injection on recursive calls
        if (nestingLevel.getValue() > 1)
            return;

        decorateResponse(invocationData);
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {

        String methodName = invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName();
        // update depth of current call stack
        MutableInteger nestingLevel = ((MutableInteger) stackDepthLocal.get());
        nestingLevel.dec();

        // check of response decoration is deep in recursive call stack

        if (!SET_CONTENT_TYPE.equalsIgnoreCase(methodName)) {
            if (nestingLevel.getValue() > 0)
                return;
        } else {
            decorateResponse(invocationData);
        }

    }

    private void decorateResponse(InvocationData invocationData) {
        // Written on every decoration pass, so a later pass from setContentType replaces the
        // earlier wall clock time.
        BTThreadLocalAdministrator.getInstance().insert("endTime", invocationData.getWallClockTime());

        // the header and cookie are only injected when no response wrapper has been created
        Object wrapperCreated = BTThreadLocalAdministrator.getInstance().get("brtm-response-wrapper-created");
        // The flag must be present and false. If no one stored it on this thread, nothing is
        // injected.
        if (wrapperCreated instanceof Boolean
                && !((Boolean) BTThreadLocalAdministrator.getInstance().get("brtm-response-wrapper-created")).booleanValue()) {

            Object shouldAddResponseDecoration = BTThreadLocalAdministrator.getInstance().get("shouldAddResponseCookie");
            if (shouldAddResponseDecoration instanceof Boolean) {
                if (((Boolean) shouldAddResponseDecoration).booleanValue()) {
                    String createdCookie = BTThreadLocalAdministrator.getInstance().getString("createdCookie");
                    // A non-null createdCookie means the cookie was already produced on this
                    // thread, which keeps repeated passes from injecting twice.
                    if (createdCookie == null) {
                        this.decorateCookieAndHeader(invocationData);
                    }
                }

            }
        }

    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
        // shut off in old agent mode or when response decoration is disabled
        boolean isAgentOldMode = agent.IAgent_getComponentTracer().isAgentOldMode();
        // Returns true in old agent mode. Otherwise it returns true exactly when response
        // decoration is disabled.
        return !(isAgentOldMode ? Boolean.FALSE : BTThreadLocalAdministrator.getInstance().isResponseDecorationEnabled());
    }

    private void decorateCookieAndHeader(InvocationData data) {
        // A WrapperFactoryUtils must already be stored under wrapperFactoryUtil for this thread
        // before decoration runs.
        WrapperFactoryUtils wrapperFactoryUtil = (WrapperFactoryUtils) BTThreadLocalAdministrator.getInstance().get("wrapperFactoryUtil");
        Object factoryObject = wrapperFactoryUtil.getFactoryObject();
        Object[] argArray = new Object[1];
        Class[] argClassArray = new Class[1];

        argArray[0] = data.getInvocationObject();
        argClassArray[0] = Object.class;

        // The traced invocation object is the single argument, typed as Object, and the call goes
        // through the utility's method cache.
        this.invokeReturnsVoid(factoryObject, data, 3, argArray, argClassArray, wrapperFactoryUtil.getMethodCache());
    }

}
