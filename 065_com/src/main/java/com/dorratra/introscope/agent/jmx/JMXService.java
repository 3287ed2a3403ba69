/*
 * Starts the JMX service. It reads an optional customizer and security settings from the parameter
 * map, builds an IntroscopeProtocolAdaptor from them, registers the adaptor's heartbeat behavior
 * and registers the adaptor as an MBean. A boolean configuration property chooses between the
 * platform MBean server and a newly created one. Reflection failures while fetching the platform
 * server are logged and startup continues, while the three registration exceptions declared on
 * startService propagate to the caller.
 */
package com.dorratra.introscope.agent.jmx;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessControlContext;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

public final class JMXService implements IAgentService
{
	/**
	 * These are keys for the startService parameter map; startService looks entries up by the same
	 * strings written as literals, so editing a constant alone changes no lookup.
	 */
	public static final String kIntroscopeJMXSecuritySubjectKey = "com.dorratra.introscope.jmx.securitysubject";
	public static final String kIntroscopeJMXSecurityClassNameKey = "com.dorratra.introscope.jmx.security.classname";
	public static final String kIntroscopeJMXPrivelegedMethodNameKey = "com.dorratra.introscope.jmx.priveleged.methodname";
	public static final String kIntroscopeJMXAccessControllerKey = "com.dorratra.introscope.jmx.accesscontroller";
	/**
	 * Configuration property name and description key read by isUsePlatformMBeanServer.
	 */
	public static final String kIntoscopeJMXUsePlatformMBeanServer = "com.dorratra.use.platform.mbeanserver";
	public static final String kIntoscopeJMXUsePlatformMBeanServerDescription = "Intoscope_JMX_Use_Platform_MBeanServer_Description";

	private static final Module sModule = new Module("JMXService");

	public final int IAgentService_getServiceVersion()
	{
		return 2;
	}

	public final void IAgentService_startService(IAgent agent, Map parameters)
			throws InstanceAlreadyExistsException, MBeanRegistrationException,
			NotCompliantMBeanException
	{
		IJMXCustomizer customizer = null;
		Object shouldBeSubject = null;
		String securityClassName = null;
		String privelegedMethodName = null;
		AccessControlContext acc = null;

		/**
		 * An IJMXCustomizer and security settings may be passed in
		 * through the parameters Map.
		 */
		if (parameters != null) {
			// An entry of any other type is logged as an error and ignored, leaving customizer
			// null for the adaptor.
			Object obj = parameters.get(IJMXCustomizer.kJMXCustomizerKey);
			if (obj != null) {
				IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
				String className = obj.getClass().getName();
				if (obj instanceof IJMXCustomizer) {
					customizer = (IJMXCustomizer) obj;
					String message = localizer
							.IStringLocalizer_getFormattedLocalizedString(
									"Agent_JMX_Customizer_Class_Name_Message",
									className);
					agent.IAgent_getModuleFeedback().info(sModule, message);
				} else {
					String message = localizer
							.IStringLocalizer_getFormattedLocalizedString(
									"Agent_JMX_Customizer_Class_Name_Error_Message",
									className);
					agent.IAgent_getModuleFeedback().error(sModule, message);
				}
			}
			// The subject is forwarded untyped; no type check is made here.
			shouldBeSubject = parameters.get("com.dorratra.introscope.jmx.securitysubject");
			obj = parameters.get("com.dorratra.introscope.jmx.accesscontroller");
			if (obj != null) {
				// A wrongly typed entry is logged as an error and acc stays null.
				if (obj instanceof AccessControlContext) {
					acc = (AccessControlContext) obj;
					agent
							.IAgent_getModuleFeedback()
							.debug(
									sModule,
									"Using java.security.AccessControlContext: "
											+ acc);
				} else {
					agent
							.IAgent_getModuleFeedback()
							.error(
									sModule,
									"Not an instance of java.security.AccessControlContext: "
											+ obj);
				}

			}
			// These entries must be Strings or absent; any other type throws ClassCastException
			// out of startService.
			securityClassName = (String) parameters.get("com.dorratra.introscope.jmx.security.classname");
			privelegedMethodName = (String) parameters.get("com.dorratra.introscope.jmx.priveleged.methodname");
		}
		IntroscopeProtocolAdaptor theAdaptor = new IntroscopeProtocolAdaptor(agent, customizer, shouldBeSubject,
				securityClassName, privelegedMethodName, acc);

		// Heart beat monitoring
		theAdaptor.registerHeartbeatBehavior(agent.IAgent_getCommonHeartbeat());
		// Register adaptor to expose some simple metrics
		ClassLoader savedContext = Thread.currentThread().getContextClassLoader();
		// The reflective load below reads the context loader back, so ManagementFactory is
		// resolved through this class's loader; the finally block restores the caller's loader
		// whether registration succeeds, fails with a logged exception or throws.
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		/**
		 * Change back to saved Context in the finally block.
		 */
		try {
			MBeanServer wilyServer = null;
			if(isUsePlatformMBeanServer(agent)){
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				Class clazz = cl.loadClass("java.lang.management.ManagementFactory");
				// Null parameter types and null arguments select the static no-argument
				// getPlatformMBeanServer; reaching it by reflection keeps this class free of a
				// direct java.lang.management reference, and lookup failures land in the catch
				// blocks below.
				Method method  = clazz.getMethod("getPlatformMBeanServer",null);
				wilyServer = (MBeanServer)method.invoke(null,null);
			}else{
				// Otherwise a new MBean server is created with the given default domain.
				wilyServer = MBeanServerFactory.createMBeanServer("com.dorratra.introscope.agent");
			}
			ObjectName name = IntroscopeProtocolAdaptor.getIntroscopeProtocolAdaptorMBeanName();
			wilyServer.registerMBean(theAdaptor, name);

		} catch (ClassNotFoundException e) {
		    agent.IAgent_getModuleFeedback().error(sModule, "ClassNotFoundException: ",e);
		} catch (SecurityException e) {
		    agent.IAgent_getModuleFeedback().error(sModule, "SecurityException: ",e);
        } catch (NoSuchMethodException e) {
            agent.IAgent_getModuleFeedback().error(sModule, "NoSuchMethodException: ",e);
        } catch (IllegalArgumentException e) {
            agent.IAgent_getModuleFeedback().error(sModule, "IllegalArgumentException: ",e);
        } catch (IllegalAccessException e) {
            agent.IAgent_getModuleFeedback().error(sModule, "IllegalAccessException: ",e);
        } catch (InvocationTargetException e) {
            agent.IAgent_getModuleFeedback().error(sModule, "InvocationTargetException: ",e);
        } finally {
			  Thread.currentThread().setContextClassLoader(savedContext);
		 }
		 // This is logged after any caught reflection failure too, even though the adaptor was not
		 // registered then; a registration exception skips it.
		 agent.IAgent_getModuleFeedback().info(sModule, agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_JMX_JMX_Activated_Message"));
	}

	/**
	 * Adds a boolean property with Boolean.FALSE as its default to the configuration manager and
	 * returns its value; a new property object is built on each call.
	 */
	private boolean isUsePlatformMBeanServer(IAgent agent) {
		BooleanConfigurationProperty property = new BooleanConfigurationProperty(
				kIntoscopeJMXUsePlatformMBeanServer,
				Boolean.FALSE,
				kIntoscopeJMXUsePlatformMBeanServerDescription,
				false,
				false,
				agent.IAgent_getModuleFeedback(),
				sModule,
				agent.IAgent_getStringLocalizer());
		agent.IAgent_getConfigurationManager().add(property);
		return ((Boolean)property.getValue()).booleanValue();
	}

}
