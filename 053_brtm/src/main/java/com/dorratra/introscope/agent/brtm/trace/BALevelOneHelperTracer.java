package com.dorratra.introscope.agent.brtm.trace;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.HttpServletTracer.MutableInteger;
import com.dorratra.introscope.agent.brtm.trace.common.PPSimpleTracer;
import com.dorratra.introscope.agent.brtm.utilities.EncryptionDecryptionUtils;
import com.dorratra.introscope.agent.brtm.utilities.InternalDataUtils;
import com.dorratra.introscope.agent.brtm.utilities.WrapperFactoryUtils;
import com.dorratra.introscope.agent.trace.BTThreadLocalAdministrator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.feedback.DelegatingFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.hot.ConfigurationProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Gathers agent identity, user id and webapp name into the thread-local "agentInfo" map for
 * requests marked for response decoration. Only the outermost traced call on a thread does this
 * work.
 */
public class BALevelOneHelperTracer extends PPSimpleTracer implements ITracer {

    // feedback module
    private static final Module BA_MODULE = new Module("BrowserAgent");

    private static IAgent agent = null;
    // note: feedback is a delegating feedback channel
    private static IModuleFeedbackChannel feedback = null;
    /**
     * Guards the one-time setup in the constructor. It is set before that setup runs, so later
     * instances skip it.
     */
    private static boolean g_initialized = false;

    // userIDCookie retrieval configuration
    private static final String PROPERTYNAME_USERIDCOOKIE = "introscope.agent.decorator.userid.cookie.name";
    /**
     * An empty name means no cookie lookup in startTrace. UserIDCookieNameProperty.set replaces it
     * when the configuration changes.
     */
    private static String userIDCookieName = "";

    /**
     * Filled once by getAgentInfoMap and shared by all instances. Its entries are copied into each
     * request's map, never inserted directly.
     */
    private static Map agentInfoMap = new HashMap();

    ////////////////
    // RECURSION CHECK
    ////////////////
    // Recursive calls are not desired in any tracers unless flat out requested through ReentrancyLevel.
    // Only the outermost call in a recursion is handled, so a dedicated per-thread depth counter is used.
    private static ThreadLocal stackDepthLocal = new ThreadLocal() {
        // Each thread gets its own counter, so the nesting depth of one request never affects
        // another.
        public Object initialValue() {
            return new MutableInteger();
        }
    };

    public BALevelOneHelperTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject) throws AgentNotAvailableException
    {
        super(agent, parameters, probeIdentification, sampleTracedObject);

        // agent and feedback are static, so each new instance overwrites them for all instances.
        this.agent = agent;
        this.feedback = new DelegatingFeedbackChannel(agent.IAgent_getModuleFeedback(), BA_MODULE);

        // Only the first instance reads the cookie property, registers the listener and builds
        // agentInfoMap.
        if (!g_initialized) {
            g_initialized = true;

            userIDCookieName = agent.IAgent_getIndexedProperties().getProperty(PROPERTYNAME_USERIDCOOKIE);
            // The registered property keeps userIDCookieName in step with later configuration
            // changes.
            agent.IAgent_getConfigurationManager().add(new UserIDCookieNameProperty(this.agent), true);

            this.getAgentInfoMap();

        }

    }

    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        if (BTThreadLocalAdministrator.getInstance().isResponseDecorationAPMDataEnabled() == false)
            return;

        // update nesting level & response decoration state
        // Even though the esoteric control flows are not expected, it's safe to be defensive.

        MutableInteger nestingLevel = ((MutableInteger) stackDepthLocal.get());

        // The disabled check above runs before this increment, and finishTrace checks the same
        // flag before its decrement. The counter is therefore touched only while decoration is
        // enabled.
        nestingLevel.inc();

        // this check will prevent the header injection on recursive calls
        if (nestingLevel.getValue() > 1)
            return;

        // if HttpSevlet signature
        if (invocationData.getInvocationParameterCount() < 2)
            return;

        // add user id or webapp name to invocation data
        Object shouldAddResponseDecoration = BTThreadLocalAdministrator.getInstance().get("shouldAddResponseCookie");

        // A missing or non-Boolean flag is treated as false.
        if (!(shouldAddResponseDecoration instanceof Boolean))
            return;

        if (!((Boolean) shouldAddResponseDecoration).booleanValue())
            return;

        // Parameter 0 is taken as the request and passed to the cookie lookup.
        Object request = invocationData.getInvocationParameterAsObject(0);

        Map httpParams = invocationData.getServletParameterMap();
        // A fresh map is built on each call. Later puts win on equal keys: agent info first, then
        // user id and webapp name, then the existing "agentInfo" entries.
        Map<String, String> paramsAll = new HashMap<String, String>();

        // add agent info map into invocationData
        if (agentInfoMap != null)
            paramsAll.putAll(agentInfoMap);

        // when the user specified userIDCookieName, we invoke the
        // request.getCookie method, as getCookie wrapper is already there
        if (request != null && (!"".equals(userIDCookieName))) {
            // The lookup runs only with a request and a non-empty cookie name. Otherwise the debug
            // message is logged, including when only the name is empty.
            this.getUserIDCookie(request, invocationData);
        } else {
            feedback.debug(BA_MODULE, "the request is null");
        }

        // obtain usrID or webappName eigher from cookie or from http parameter
        if (httpParams != null) {

            // get UserIdWebAppNameMap from InvocationData
            // add the usrID and webappName into paramsAll
            InternalDataUtils.addUserIDWebappName(httpParams, feedback, paramsAll);
        }

        // get browserAgent statistic or associated parameters
        Object params = BTThreadLocalAdministrator.getInstance().get("agentInfo");
        if (params instanceof Map) {
            // Existing thread-local entries are merged last, so they override values with the same
            // key gathered here.
            paramsAll.putAll((Map) params);
        }

        // Replaces the thread-local "agentInfo" value with the merged map.
        BTThreadLocalAdministrator.getInstance().insert("agentInfo", paramsAll);

    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
        if (BTThreadLocalAdministrator.getInstance().isResponseDecorationAPMDataEnabled() == false)
            return;

        // update depth of current call stack
        MutableInteger nestingLevel = ((MutableInteger) stackDepthLocal.get());
        // Pairs with the increment in startTrace, so only the outermost finish brings the counter
        // back to zero.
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
        // Returns true in old agent mode. Otherwise it returns true exactly when APM data response
        // decoration is disabled.
        return !(isAgentOldMode ? Boolean.FALSE : BTThreadLocalAdministrator.getInstance().isResponseDecorationAPMDataEnabled());
    }

    /**
     * Passes the request and the cookie name to the factory object through the cached method at
     * index 4.
     */
    private void getUserIDCookie(Object request, InvocationData data) {

        // Expects a WrapperFactoryUtils stored under "wrapperFactoryUtil" on this thread. If it is
        // absent, the next line throws NullPointerException.
        WrapperFactoryUtils wrapperFactoryUtil = (WrapperFactoryUtils) BTThreadLocalAdministrator.getInstance().get("wrapperFactoryUtil");

        Object factoryObject = wrapperFactoryUtil.getFactoryObject();
        Object[] argArray = new Object[2];
        Class[] argClassArray = new Class[2];

        argArray[0] = request;
        argClassArray[0] = Object.class;

        // the name of the user id cookie to look up
        argArray[1] = userIDCookieName;
        argClassArray[1] = String.class;

        this.invokeReturnsVoid(factoryObject, data, 4, argArray, argClassArray, wrapperFactoryUtil.getMethodCache());

    }

    ////////////////
    // PROPERTY MONITORING
    ////////////////
    static final class UserIDCookieNameProperty extends ConfigurationProperty {
        private UserIDCookieNameProperty(IAgent agent) {
            // The default is "", which disables the cookie lookup until a name is configured.
            super(PROPERTYNAME_USERIDCOOKIE, "", agent.IAgent_getModuleFeedback(), BA_MODULE, agent.IAgent_getStringLocalizer()); //$NON-NLS-1$
        }

        public void set(Object rhs) {
            // Writes the shared static field, so the new name applies to every instance and
            // thread.
            userIDCookieName = (String) rhs;
        }
    }

    /**
     * Stores the encrypted host, process and agent names. A null encryption result leaves that key
     * out and is logged at trace level.
     */
    private void getAgentInfoMap() {

        // get current host name and process name
        String[] hpa = agent.IAgent_getHostProcessAgentTriplet();
        if (hpa != null) {
            String configHost = EncryptionDecryptionUtils.encrypt(hpa[0], feedback);
            String configProcess = EncryptionDecryptionUtils.encrypt(hpa[1], feedback);
            String configAgent = EncryptionDecryptionUtils.encrypt(hpa[2], feedback);
            if (configHost != null) {
                agentInfoMap.put("apmAgentHost", configHost);
            } else {
                if (feedback.isTraceEnabled()) {
                    feedback.trace(BA_MODULE, "can not get host name");
                }
            }

            if (configProcess != null) {
                agentInfoMap.put("apmAgentProcess", configProcess);
            } else {
                if (feedback.isTraceEnabled()) {
                    feedback.trace(BA_MODULE, "can not get process name");
                }
            }

            if (configAgent != null) {
                agentInfoMap.put("apmAgentName", configAgent);
            } else {
                if (feedback.isTraceEnabled()) {
                    feedback.trace(BA_MODULE, "can not get agent name");
                }
            }
        } else {

            // Without the host/process/agent triplet, only the encrypted agent name is recorded.
            String configAgent = EncryptionDecryptionUtils.encrypt(agent.IAgent_getName(), feedback);
            if (configAgent != null) {
                agentInfoMap.put("apmAgentName", configAgent);
            } else {
                if (feedback.isTraceEnabled()) {
                    feedback.trace(BA_MODULE, "can not get agent name");
                }
            }
        }
    }
}
