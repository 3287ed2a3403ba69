package com.dorratra.introscope.api.websphere;

import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.runtime.CustomService;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.jmx.IJMXCustomizer;
import com.dorratra.introscope.agent.jmx.IMBeanServerLocator;
import com.dorratra.introscope.agent.jmx.JMXDelegatingService;
import com.dorratra.introscope.agent.jmx.StandardMBeanServerLocator;
import com.dorratra.introscope.agent.pmi.PMIDelegatingService;
import com.dorratra.introscope.agent.service.ServiceAdministrator;
import com.dorratra.introscope.agent.transactiontrace.websphere.WebSpherePlatformCrossProcessDataHelper;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.agent.webappsupport.websphere.AdminServiceBean;
import com.dorratra.introscope.agent.webappsupport.websphere.WebSphereAgentNamer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.Notification;
import javax.management.NotificationFilterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * This class can be used to initialize the Introscope auto-agent naming and jmx support
 * automatically with WebSphere.
 * 
 * <p>
 * To Configure WebSphere to use this custom service:
 *  - Modify the WebSphere default-root.xml file in the profile's "Config" directory and add a line such as the following:
 *  	<customService 
 *		    classname="com.dorratra.introscope.api.websphere.IntroscopeCustomService" 
 *		    name="IntroscopeCustomService"/>
 * </p> 
 * 
 * Optionally, you can specify the username and password credentials you want the Introscope agent
 * to use to access server metrics. 
 * To do so, add the parameters to the customService entry:
 * 
 *  <customService 
 *			    classname="com.dorratra.introscope.api.websphere.IntroscopeCustomService" 
 *			    name="IntroscopeCustomService">
 *			    <param name="jmxusername" value="jmxuser"/>
 *			    <param name="jmxpassword" value="jmxpassword"/>
 *  </customService>
 * </p>
 */
public final class IntroscopeCustomService implements CustomService {

    /**
     * Parameter names read from the customService entry. WASStartupTracer fills these two keys
     * from the agent's JMX username and password.
     */
    public static final String kJMXUsernamePropKey = "jmxusername";
    public static final String kJMXPasswordPropKey = "jmxpassword";

    private IAgent agent;
    private ServiceAdministrator serviceAdministrator;

    /**
     * The initialize method will be called on startup.  Here, we set up agent naming and
     * start up the JMX and PMI delegating services. 
     */
    public void initialize(Properties props) throws Exception {

        agent = AgentShim.getAgentShim().IAgentShim_getAgent();
        final IModuleFeedbackChannel feedbackChannel = agent.IAgent_getModuleFeedback();
        if (AInstrumentationHelper.setAndGetStartupServiceCalled(true)) {
            if (feedbackChannel.isDebugEnabled()) {
                agent.IAgent_getModuleFeedback().debug(
                    "Another instance of IntroscopeCustomService is already running !!!");
            }
            return;
        }
        // Agent naming is set up before any JMX or PMI service is registered.
        WebSphereAgentNamer agentNamer = new WebSphereAgentNamer(agent);
        agentNamer.setAgentNamingCallback();

        // get jmx properties, possibly with username and password
        final String username = props.getProperty(kJMXUsernamePropKey);
        final String password = props.getProperty(kJMXPasswordPropKey);

        // The listener starts JMX once the server reports it is running. If registration fails, it
        // is called directly with null arguments, which handleNotification never reads.
        final AdminServiceNotificationListener listener =
            new AdminServiceNotificationListener(username, password, props, agent);

        serviceAdministrator = agent.IAgent_getServiceAdministrator();

        if (!registerNotificationListener(listener)) {
            // if registering the listener doesn't succeed, kick off jmx bootstrap immediately
            listener.handleNotification(null, null);
        }

        // PMI gets an empty map, so no credentials or customService parameters are passed to it.
        serviceAdministrator.registerServiceAsync(agent, "PMI", new PMIDelegatingService(), new HashMap());

        final boolean enableCrossJVMTracing =
            agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.websphere.crossjvm");

        // Off unless introscope.agent.websphere.crossjvm is true. The helper logs through the
        // agent's feedback channel.
        if (enableCrossJVMTracing) {
            WebSpherePlatformCrossProcessDataHelper helper =
                new WebSpherePlatformCrossProcessDataHelper(agent.IAgent_getModuleFeedback());
            agent.addCrossProcessDataHelper(helper);
        }

        if (agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.jmx.enable")) {
            serviceAdministrator.registerServiceAsync(agent, "JMX", new JMXDelegatingService(), new HashMap());
        }

    }

    public void shutdown() throws Exception {

    }

    /**
     * Tries to register a notification listener for a startup notification.
     * 
     * @return boolean indicating whether registration was successful.
     */
    private boolean registerNotificationListener(AdminServiceNotificationListener listener) {
        boolean result = false;

        String notificationType = this.getNotificationConstant();
        if (notificationType != null) {
            try {
                // Matches every Server MBean of this process. For example, a process name of
                // server1 gives "WebSphere:type=Server,process=server1,*", where the trailing *
                // makes it a pattern.
                String queryString =
                    "WebSphere:type=Server,process=" + AdminServiceBean.getAdminServiceProcessName() + ",*";

                ObjectName query = new ObjectName(queryString);
                NotificationFilterSupport filter = new NotificationFilterSupport();
                // Only the running-state notification type passes the filter.
                filter.enableType(notificationType);

                AdminService as = (AdminService)AdminServiceBean.getAdminService();
                as.addNotificationListenerExtended(query, listener, filter, null);
                // Reached only after addNotificationListenerExtended succeeds, so isConfigured
                // means the listener is really registered.
                listener.setConfigured();

                result = true;
            } catch (Exception e) {
                // Any failure leaves result false, and initialize then falls back to calling the
                // listener directly.
                agent.IAgent_getModuleFeedback().error(
                    "An error occurred while trying to register a notification listener in WebSphere");
                agent.IAgent_getModuleFeedback().debug(e);
            }
        }

        return result;
    }

    /**
     * The constant is read by reflection. A missing class or field yields null after logging, so
     * no listener is registered and JMX starts right away.
     */
    private String getNotificationConstant() {
        String result = null;

        try {
            Class c = Class.forName("com.ibm.websphere.management.NotificationConstants");
            Field f = c.getField("TYPE_J2EE_STATE_RUNNING");
            result = (String)f.get(null);
        } catch (Exception e) {
            agent.IAgent_getModuleFeedback().error(e);
            result = null;
        }

        return result;
    }

    /**
     * Passed to the JMX service under "IJMXCustomizer-Class". It returns a single
     * StandardMBeanServerLocator, shared by all calls, and passes filter keys through unchanged.
     */
    private static class WebSphereJMXCustomizer implements IJMXCustomizer {
        private final IMBeanServerLocator[] locators;

        public WebSphereJMXCustomizer() {
            locators = new IMBeanServerLocator[] { new StandardMBeanServerLocator() };
        }

        public IMBeanServerLocator[] getMBeanServerLocators(IAgent agent) {
            return locators;
        }

        public String[] modifyFilters(IAgent agent, String[] filterKeys) {
            return filterKeys;
        }

    }

    /**
     * Simple listener class which will be notified of an application server state change.
     * When our server state goes to "running", we'll start jmx.
     */
    private class AdminServiceNotificationListener implements NotificationListener {

        /**
         * False until registration succeeds. While it is false, handleNotification starts JMX
         * without a login subject.
         */
        private boolean isConfigured = false;
        private String username;
        private String password;
        private IAgent agent;
        private IModuleFeedbackChannel feedback;
        private Properties configProps;

        public AdminServiceNotificationListener(String username, String password, Properties configProps, IAgent agent) {
            this.username = username;
            this.password = password;
            this.agent = agent;
            this.feedback = agent.IAgent_getModuleFeedback();
            this.configProps = configProps;
        }

        public void setConfigured() {
            isConfigured = true;
        }

        /**
         * Both arguments are ignored. Each call registers another JMX service with a fresh
         * customizer and a copy of configProps.
         */
        public void handleNotification(Notification notUsedNot, Object notUsedHandle) {

            IJMXCustomizer customizer = new WebSphereJMXCustomizer();

            Map serviceProps = new HashMap();
            // This copies every customService parameter, including jmxusername and jmxpassword,
            // into the service map.
            serviceProps.putAll(configProps);

            if (isConfigured && agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.jmx.enable")) {
                // the listener was registered, so run JMX as the logged-in subject
                Object shouldBeSubject = getSubjectFromLogin();

                serviceProps.put("com.dorratra.introscope.jmx.security.classname", "com.ibm.websphere.security.auth.WSSubject");
                serviceProps.put("com.dorratra.introscope.jmx.priveleged.methodname", "doAs");
                // getSubjectFromLogin may return null. HashMap accepts null values, so this key is
                // set even when the login yielded nothing.
                serviceProps.put("com.dorratra.introscope.jmx.securitysubject", shouldBeSubject);
            }

            serviceProps.put("IJMXCustomizer-Class", customizer);
            serviceAdministrator.registerServiceAsync(agent, "JMX", new JMXDelegatingService(), serviceProps);
        }

        /**
         * this method attempts to return a Subject, returns null if it cannot.
         * The Subject will be used in later doAs in JMX.
         */
        public Object getSubjectFromLogin() {
            // Stays null when credentials are missing, global security is off, any reflective step
            // or the login throws, or no subject results.
            Object result = null;

            Module module = new Module("JMX.WebSphere");
            boolean debugOn = feedback.isDebugEnabled(module);

            // credentials have to be present
            if ((username != null) && (password != null)) {

                // Every WebSphere and JAAS class is reached by reflection, so this class loads
                // without them. A missing class ends in the catch below with a null result.
                try {
                    // check for subject class file
                    Class.forName("javax.security.auth.Subject");

                    if (debugOn) {
                        feedback.debug(module, "Will attempt to get Subject from login");
                    }

                    // see if global security is enabled
                    Class wsSecurityHelperCls = Class.forName("com.ibm.websphere.security.WSSecurityHelper");

                    Method wsIsGlobalEnabledMethod = wsSecurityHelperCls.getDeclaredMethod("isGlobalSecurityEnabled", null);
                    Object booleanResult = wsIsGlobalEnabledMethod.invoke(null, null);

                    Boolean typedResult = (Boolean)booleanResult;

                    if (typedResult.booleanValue()) {
                        if (debugOn) {
                            feedback.debug(module, "Global security is enabled in WebSphere");
                        }

                        // now get a WSCallbackHandlerImpl

                        Class cbhCls =
                            Class.forName("com.ibm.websphere.security.auth.callback.WSCallbackHandlerImpl");

                        Class cbhArgTypes[] = { String.class, String.class };

                        Constructor cbhCtor = cbhCls.getConstructor(cbhArgTypes);

                        Object cbhCtorArgs[] = { username, password };
                        Object handler = cbhCtor.newInstance(cbhCtorArgs);

                        // plop in the handler to a LoginContext
                        Class lcCls = Class.forName("javax.security.auth.login.LoginContext");
                        Class cbhJDKCls = Class.forName("javax.security.auth.callback.CallbackHandler");

                        Class lcCtorArgTypes[] = { String.class, cbhJDKCls };

                        Constructor lcCtor = lcCls.getConstructor(lcCtorArgTypes);

                        // "WSLogin" names the JAAS login configuration entry. If that entry is
                        // absent, the constructor throws and the method returns null.
                        Object lcCtorArgs[] = { "WSLogin", handler };

                        Object loginCtx = lcCtor.newInstance(lcCtorArgs);

                        // do a login()
                        Method loginMethod = loginCtx.getClass().getMethod("login", null);
                        // A rejected login surfaces as an InvocationTargetException from invoke
                        // and is caught below, leaving result null.
                        loginMethod.invoke(loginCtx, null);
                        if (debugOn) {
                            feedback.debug(module, "Successfully logged in with provided credentials");
                        }

                        // cool, if we can get a subject lets get a subject
                        Method getSubjMethod = loginCtx.getClass().getMethod("getSubject", null);
                        Object subjObj = getSubjMethod.invoke(loginCtx, null);

                        if (subjObj != null) {
                            if (debugOn) {
                                feedback.debug(module, "Got a Subject, will attempt to access JMX metrics with provided credentials.");
                            }
                            result = subjObj;
                        }
                    }

                } catch (Exception e) {
                    // yikes, had a problem here, must not be able to get a subject retrieved via loginContext
                    feedback.debug(e);
                }
            } else {
                // shucks, we can't set a subject since we don't have username and password
                feedback.info(module, "No username or password configured for JMX, will try to get JMX metrics unauthenticated");
            }

            return result;
        }
    }
}
