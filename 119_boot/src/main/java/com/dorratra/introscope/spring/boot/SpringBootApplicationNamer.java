package com.dorratra.introscope.spring.boot;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ApplicationNameInfo;
import com.dorratra.introscope.agent.subscription.ISubscriber;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.IndexedProperties;

import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Allows to pick up application names from running SpringApps.
 * 
 * The order of resolution is:
 * <ol>
 * <li>the spring.application.name property (suffixed with the active
 * profiles), or if absent</li>
 * <li>the main class name (reported through onMethod), or if absent</li>
 * <li>default introscope application name.</li>
 * </ol>
 * 
 * using a heartbeat behavior we query the Spring Boot Env endpoint over JMX
 * with a repeating (10 sec) heartbeat up to
 * introscope.agent.application.name.maxConnectionDelayInSeconds.
 * 
 */
public class SpringBootApplicationNamer implements ITimestampedRunnable,
		ISubscriber {

	private static final Module kModule = new Module("SpringBoot.Naming");


	private static volatile int executionCount = 0;
	private static volatile String className = null;
	private static volatile boolean jmxCycleFinished = false;
	private static volatile boolean canSetName = true;
	private static volatile boolean delayNotConfiguredAndFirstTime = false;

	private IModuleFeedbackChannel logger;

	private IAgent fAgent;

	private final int attempts;

	public SpringBootApplicationNamer(IAgent agent) {
		logger = agent.IAgent_getModuleFeedback();
		fAgent = agent;
		IndexedProperties props = agent.IAgent_getIndexedProperties();
		int attemptCount;
		String delayInseconds = props
				.getProperty("introscope.agent.application.name.maxConnectionDelayInSeconds");

		if (delayInseconds != null) {
			try {
				int temp = Integer.parseInt(delayInseconds);
				if (temp <= 10) {
					temp = 20;
				}
				// we round up to complete 10 second intervals
				temp = (temp / 10) + ((temp % 10 == 0) ? 0 : 1);
				// Worked numbers: 25 becomes 3 intervals and 2 attempts; any value up to 20,
				// including negatives forced to 20, ends at 1 and takes the short-delay branch.
				attemptCount = temp - 1;
			} catch (NumberFormatException e) {
				attemptCount = 1;
			}
		} else {
			attemptCount = 1;
		}
		// trigger after 10 secs, only if the maximum connection delay
		// is actually more
		if (attemptCount > 1) {
			fAgent.IAgent_getCommonHeartbeat()
					.addBehavior(this, "Springboot Naming", true, 10000l,
							false, 1);
			// record the maximum amount of executions
			attempts = attemptCount;
		} else {
			attempts = 2; // fire only the first, but trigger the subsequent
							// without the delay
			delayNotConfiguredAndFirstTime = true;
			// The first run is scheduled after 100 ms rather than 10 s.
			fAgent.IAgent_getCommonHeartbeat()
					.addBehavior(this, "Springboot Naming", true, 100l, true,
							1);
		}

		logger.info(kModule, "Spring Boot extension initialized");
	}


	/**
	 * canSetName is static, so the name is set at most once per JVM. Whichever source succeeds
	 * first wins, and later calls are ignored.
	 */
	private synchronized void setApplicationName(String name) {
		if (canSetName) {
			logger.info(kModule, "Spring Boot application found");
			logger.info(kModule, "Setting Spring Boot application name to " + name);
			ApplicationNameInfo.setGlobalApplicationName(name);
			canSetName = false;
		}
	}

	@Override
	public synchronized void ITimestampedRunnable_execute(long timestamp) {
		try {

			if (delayNotConfiguredAndFirstTime) {
				delayNotConfiguredAndFirstTime = false;
				URL tcbootstrap = ClassLoader.getSystemClassLoader()
						.getResource("org/apache/catalina/startup/Bootstrap.class");
				if (tcbootstrap != null) {
					// under tomcat, skip touching the MBeanServer on the
					// first run to avoid a JUL deadlock
					throw new Exception(
							"Avoiding famous JUL deadlock in tomcat");
				}
			}


			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			ObjectName environment_endpoint = new ObjectName(
					"org.springframework.boot:type=Endpoint,name=Env");
			Map<String, Object> properties = (Map<String, Object>) server
					.invoke(environment_endpoint, "environment", new Object[0],
							null);
			List<String> activeProfiles = (List<String>) properties
					.get("activeProfiles");
			String activeProfilesCSV = null;

			// A null activeProfiles throws here and counts as a failed attempt; an empty list
			// leaves no suffix.
			if (activeProfiles.size() > 0) {
				activeProfilesCSV = "";
				for (int i = 0; i < activeProfiles.size(); i++) {
					activeProfilesCSV += activeProfiles.get(i);
					if (i != activeProfiles.size() - 1) {
						activeProfilesCSV += ",";
					}
				}
			}
			String applicationName = null;
			List<Map<String, Object>> propertySources = (List<Map<String, Object>>) properties
					.get("propertySources");
			for (Map<String, Object> propertySource : propertySources) {

				// Only applicationConfig sources are read. If several define the name, the last
				// one wins.
				if (propertySource.get("name").toString()
						.startsWith("applicationConfig:")) {
					Map<String, Object> springAppNameProperty = (Map<String, Object>) ((Map<String, Object>) propertySource
							.get("properties"))
							.get("spring.application.name");
					if (springAppNameProperty != null) {
						applicationName = springAppNameProperty.get("value")
								.toString();
					}
				}

			}

			// For example, "orders" with profiles dev and eu becomes "orders-dev,eu".
			if (activeProfilesCSV != null && applicationName != null) {
				applicationName += "-" + activeProfilesCSV;
			}

			if (applicationName != null) {
				logger.debug(kModule, "Attempting to set SpringBoot application name to derived name: "
						+ applicationName);
				setApplicationName(applicationName);
				// Returning skips the counting below, so no further run is scheduled after a
				// success.
				return;
			}

		}

		catch (Throwable t) {
			// Any failure, such as a missing Env MBean, an unexpected type, a null list or a
			// deliberate skip, is only traced and then counted as a failed attempt.
			logger.trace(kModule, "Naming discovery attempt failed with ",  t);
		}
		// in case we couldn't resolve the application name, even through JMX

		executionCount++;
		// Only failed runs are counted, and runs stop once the count reaches attempts. The count
		// is static, so it is shared by every instance.
		if (executionCount == attempts) {
			if (className != null) {
				logger.debug(kModule, "Attempting to set SpringBoot application name to application class name : "
						+ className);
				setApplicationName(className);
			}
			jmxCycleFinished = true;
		} else {
			// schedule another attempt in 10 seconds
			fAgent.IAgent_getCommonHeartbeat().addBehavior(this,
					"Springboot Naming", true, 10000l, false, 1);
		}
	}



	@Override
	public void onClass(IModeledClass iModeledClass) {
		// do nothing
	}

	@Override
	public synchronized void onMethod(IModeledMethod iModeledMethod) {
		// remember the main class name; once the JMX attempts are exhausted
		// it is used directly as the application name
		String applicationName = iModeledMethod.getModeledClass()
				.getClassName().getNameString();
		className = applicationName;
		// If the main class arrives after the attempts are exhausted, it is applied at once.
		// Otherwise execute applies it when the count runs out.
		if (jmxCycleFinished) {
			logger.debug(kModule, "Attempting to set SpringBoot application name to application class name: "
					+ applicationName);
			setApplicationName(className);
		}
	}
}
