/*
 * Produces the application name used as the component name for servlet-style calls.
 * INameFormatter_format ignores the root name and delegates to the static quickGetComponentName,
 * which AppMapApplicationNameTracer also calls directly. The name is taken from the servlet
 * support's "Application Name" entry when support is attached. Otherwise a request helper is
 * chosen for the first invocation parameter, and an empty context name becomes "rootContext". Any
 * failure is reported through the feedback channel and yields "UnknownApp", while ThreadDeath is
 * rethrown.
 */
package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiPlugin;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.servlet.IServletRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

public class AppMapApplicationNameFormatter implements INameFormatter,
        IOSGiPlugin {

    private static final String kName = "hc2.AppMapApplicationNameFormatter";

    private final static Module kModule = new Module(kName);

    /**
     * Set only by the agent constructor; both format and getModuleFeedback dereference it.
     */
    private IAgent fAgent;

    /**
     * Captured at construction, but format fetches the channel from the agent again on each call
     * instead of reading this field.
     */
    IModuleFeedbackChannel fFeedback;

    public AppMapApplicationNameFormatter() {
        super();
    }

    public AppMapApplicationNameFormatter(IAgent agent) {
        super();
        this.fAgent = agent;
        this.fFeedback = getModuleFeedback();
    }

    public String INameFormatter_format(String rootName,
            InvocationData invocationData) {

        // rootName plays no part; the result depends only on the agent and the invocation data.
        return quickGetComponentName(fAgent, getModuleFeedback(), invocationData);
    }

    public static final String quickGetComponentName(IAgent agent,
            IModuleFeedbackChannel feedback, InvocationData invocationData) {

        try {
            // Attached servlet support wins: the name is read from its parameter map without
            // touching the request, and is null if that key is absent.
            if (invocationData.hasServletSupport()) {
                return (String) invocationData.getServletSupport().servletParametersMap.get("Application Name");
            }

            // With no parameter there is no request object to inspect, so the fixed fallback name
            // is returned.
            if (!invocationData.hasInvocationParametersAvailable()
                    || invocationData.getInvocationParameterCount() <= 0)
                return "UnknownApp";

            // The first argument is treated as the servlet request and the invoked object as the
            // servlet.
            Object request = invocationData.getInvocationParameterAsObject(0);

            Object servlet = invocationData.getInvocationObject();

            IServletRequestHelper servletRequestHelper = null;

            // The helper is chosen using the request class's own loader, and it reports problems
            // on the agent's feedback channel.
            servletRequestHelper = ServletHelperFactory.getServletHelper(request, request.getClass()
                    .getClassLoader(), agent.IAgent_getModuleFeedback());

            return getServletContextName(servletRequestHelper, request, servlet);

        } catch (ThreadDeath td) {
            // reraise
            throw td;
        } catch (Throwable th) {

            // Reporting runs in its own try so that a failure while logging cannot escape. Only
            // ThreadDeath propagates, and the caller still gets "UnknownApp".
            try {
                feedback.verbose(th);
                feedback.error(kModule,
                        "An error occurred getting the application name: "
                                + th);
            } catch (ThreadDeath td) {
                // reraise
                throw td;
            } catch (Throwable th2) {
            }
            return "UnknownApp";
        }
    }

    /**
     * Maps an empty context name to "rootContext" and passes every other value through, null
     * included. For example, "" gives "rootContext" and "shop" gives "shop".
     */
    private static String getServletContextName(
        IServletRequestHelper servletRequestHelper, Object servletRequest, Object servlet) {

        String contextName = null;
        contextName = servletRequestHelper.getApplicationName(servletRequest, servlet);
        if (contextName != null) {
            if (contextName.equals("")) {
                contextName = "rootContext";
            }
        }
        return contextName;
    }

    private IModuleFeedbackChannel getModuleFeedback() {
        return fAgent.IAgent_getModuleFeedback();
    }

    /**
     * Filled on the first getPluginClass call, which getName also goes through.
     */
    static Class cachedClass;

    public Class getPluginClass() {
        if (cachedClass == null) {
            try {
                cachedClass = Class.forName("com.dorratra.introscope.appmap.agent.trace.hc2.AppMapApplicationNameFormatter");
            } catch (ClassNotFoundException x) {
                throw new NoClassDefFoundError(x.getMessage());
            }
        }
        return cachedClass;
    }

    public String getName() {
        return getPluginClass().getName();
    }
}
