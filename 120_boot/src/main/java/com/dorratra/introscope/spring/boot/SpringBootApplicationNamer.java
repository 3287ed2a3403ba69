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
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class SpringBootApplicationNamer implements ITimestampedRunnable, ISubscriber {

	private static final Module kModule = new Module("SpringBoot.Naming");

	private IModuleFeedbackChannel logger;
	private IAgent fAgent;

	private volatile static int executionCount = 0;
	private volatile static int notYetReadyCount = 0;
	private final int attempts; // number of attempts we will make to query JMX
	private final int delay; // delay in seconds between attempts to
							 // query JMX

	private volatile static String className = null;
	private volatile static boolean jmxCycleFinished = false;
	private volatile static boolean canSetName = true;
	private volatile static boolean delayNotConfiguredAndFirstTime = false;
	private volatile static boolean isJboss = false;
	private static final int lookupDelayInSecondsDefault = 10; // in seconds
	private static final int initialDelayInSecondsIBM = 60; // in seconds

	public SpringBootApplicationNamer(IAgent agent) {
		logger = agent.IAgent_getModuleFeedback();
		fAgent = agent;
		int[] delays = findAndSetDelays();
		int maxDelay = delays[0];
		delay = delays[1];
		int attemptsCount;
		if (maxDelay >= 0) {
			// Ensure max can't be less than delay
			if (maxDelay <= delay) {
				// This forces at least 2 attempts. For example, a delay of 10 s and a max of 5 s
				// becomes 20 s, which gives 2 attempts.
				maxDelay = 2 * delay;
			}

			// Ceiling division gives the number of attempts. For example, a max of 25 s and a
			// delay of 10 s gives 3 attempts, and 120 s with 60 s gives 2.
			maxDelay = (maxDelay / delay) + ((maxDelay % delay == 0) ? 0 : 1);
			attemptsCount = maxDelay;
		} else {
			// attempt only once to work around java.util.logging deadlock in certain tomcat version 
			attemptsCount = 1;
		}

		if (attemptsCount > 1) {
			fAgent.IAgent_getCommonHeartbeat().addBehavior(this, "Springboot Naming", true, delay * 1000, false, 1);
			attempts = attemptsCount;
		} else {
			// The first run comes at 100 ms. A failure schedules one more run after the lookup
			// delay, and then the fallback runs.
			attempts = 2; //We may have 2 attempts : Query jmx at 100ms; Take class name from SpringBootServlet
			delayNotConfiguredAndFirstTime = true;
			fAgent.IAgent_getCommonHeartbeat().addBehavior(this, "Springboot Naming", true, 100L, true, 1);
		}
		logger.info(kModule, "Spring Boot extension initialized");
	}

	private synchronized void setApplicationName(String name)
	{
		// Only the first name is applied. Later calls from JMX, the fallback or onMethod are
		// ignored.
		if (canSetName) {
			logger.info(kModule, "Spring Boot application found");
			ApplicationNameInfo.setGlobalApplicationName(name, "spring-boot");
			canSetName = false;
		}
	}

	public synchronized void ITimestampedRunnable_execute(long timestamp) {
		try
		{
			if(delayNotConfiguredAndFirstTime)
			{
				delayNotConfiguredAndFirstTime = false;
				// Under Tomcat the thrown exception skips the JMX query, and this first run counts
				// as a failed attempt.
				if (ClassLoader.getSystemClassLoader().getResource("org/apache/catalina/startup/Bootstrap.class") != null) {
					//Application is tomcat. Skip eager jmx lookup. Avoids known java.util.logging deadlock in tomcat
					throw new Exception("Avoiding famous JUL deadlock in tomcat");
				} else if (ClassLoader.getSystemClassLoader().getResource("org/jboss/modules/Main.class") != null) {
					isJboss = true;
				}
			}

			if(isJboss)
			{
				logger.debug(kModule, "Detected JBoss main, checking LogManager before invoking MBeanServer");
				String logManagerName = System.getProperty("java.util.logging.manager");
				if(logManagerName == null || !logManagerName.startsWith("org.jboss"))
				{
					notYetReadyCount ++;
					// Decrementing cancels the increment after the catch, so the first 4 not-ready
					// runs do not use up an attempt.
					if(notYetReadyCount < 5) executionCount --; // grant a few extra retries while the JBoss LogManager is not yet set
					throw new Exception("Avoiding famous LogManager race condition in JBoss");
				}
				logger.debug(kModule, "JBoss LogManager has been set, it's safe to query MBeanServer now.");
			}

			logger.debug(kModule, "Invoking springboot Mbean to find application name");
			//Getting the MBean server for its configurations active on the node.
		    MBeanServer server = ManagementFactory.getPlatformMBeanServer();

		    //Getting the environment information from the spring endpoint.
	        Map<String, Object> environment = (Map<String, Object>) server.invoke(
	        		new ObjectName("org.springframework.boot:type=Endpoint,name=Env"), "environment", new Object[0], null);

	        //Getting the active profiles
	        List<String> activeProfiles = (List<String>) environment.get("activeProfiles");
	        String activeProfilesCSV = null;
	        // An empty profile list leaves the CSV null, so no suffix is appended.
	        if(activeProfiles.size() > 0)
	        {
		        //Creating comma separated active profiles
				activeProfilesCSV = "";
		        for(int i = 0; i < activeProfiles.size(); i++)
				{
					activeProfilesCSV += activeProfiles.get(i);
					if(i != activeProfiles.size() - 1)
					{
						activeProfilesCSV += ",";
					}
				}
	        }

	        // Get all property sources from springboot's environment
	        List<Map<String, Object>> propertySources = (List<Map<String, Object>>) environment.get("propertySources");

	        String applicationName = null;
	        // The loop does not break, so the last applicationConfig source that holds
	        // spring.application.name wins.
	        for (Map<String, Object> propertySource : propertySources) {
	        	// Get the property source of application config type
	        	if(propertySource.get("name").toString().startsWith("applicationConfig:"))
	        	{
	        		// Search the name of the application within all the properties.
	        		Map<String, Object> appNameProperty = (Map<String, Object>) ((Map<String, Object>) propertySource
	                       .get("properties")).get("spring.application.name");

	        		if(appNameProperty != null)
	        		{
	        			// We get the application name property in all the application properties.
	        			applicationName = appNameProperty.get("value").toString();
	        		}
	        	}
	        }

	        // Append the comma separated active profiles to the application name
	        if (activeProfilesCSV != null && applicationName != null) {
				// For example, "orders" with profiles [dev, eu] becomes "orders-dev,eu".
				applicationName = applicationName + "-" + activeProfilesCSV;
			}

	        if(applicationName != null)
	        {
	        	//Setting the derived name
	        	logger.debug(kModule, "Attempting to set SpringBoot application name to derived name: " + applicationName);
	        	setApplicationName(applicationName);
	        	// Returning here skips the counter and the rescheduling below, so a found name
	        	// ends the lookup cycle.
	        	return;
	        }

		}
		catch(Throwable t)
		{
			// The deliberate Tomcat and JBoss exceptions, and any missing or wrongly typed key in
			// the Env data, all end up here and count as one failed attempt.
			logger.trace(kModule, "Naming discovery attempt failed with ", t);
		}
		executionCount ++;
		// This compares with equality, so the fallback runs once, when the count reaches exactly
		// attempts. After that, no further run is scheduled.
		if(executionCount == attempts)
		{
			//attempt to set the name with the name of the class an instance of
			//which must be representing the host application
			if(className != null)
			{
				logger.debug(kModule, "Attempting to set SpringBoot application name to application class name : " + className);
				setApplicationName(className);
			}

			//Set a flag to indicate that we have given up from searching for more helpful name
	        //As a fallback mechanism, the first class method which is instrumented will trigger
			//a setApplicationName call from within onMethod
			jmxCycleFinished = true;
		}
		else
		{
			fAgent.IAgent_getCommonHeartbeat().addBehavior(this, "Springboot Naming", true, delay * 1000, false, 1);
		}

	}

	public void onClass(IModeledClass iModeledClass) { }

	public synchronized void onMethod(IModeledMethod iModeledMethod)
	{
		String applicationName = iModeledMethod.getModeledClass().getClassName().getNameString();
		// Every instrumented method overwrites this, so the fallback uses the most recently seen
		// class.
		className = applicationName;

        //If we have given up with searching for a better name, use the first class who's method is instrumented
        //as an application name
        if(jmxCycleFinished)
        {
        	logger.debug(kModule, "Attempting to set SpringBoot application name to application class name: " + applicationName);
        	setApplicationName(className);
        }
	}

	private int[] findAndSetDelays(){
		try {
			IndexedProperties props = fAgent.IAgent_getIndexedProperties();
			String maxDelayInseconds = props.getProperty("introscope.agent.application.name.maxConnectionDelayInSeconds");
			String lookupDelay = props.getProperty("introscope.agent.application.name.lookupDelayInSeconds", String.valueOf(lookupDelayInSecondsDefault));
			if (maxDelayInseconds != null) {
				// A non-numeric value throws here. The exception is caught below, and the defaults
				// are returned.
				return new int[] {Integer.parseInt(maxDelayInseconds), Integer.parseInt(lookupDelay)};
			} else {
				int fixPack = findIbmFixPack();
				// Fix packs 5 to 41 get a 120 s max and a 60 s delay, which gives 2 attempts. The
				// values are also written back into the agent properties.
				if (5 <= fixPack && fixPack <= 41) {
					int[] result = {120, initialDelayInSecondsIBM};
					logger.info(kModule, "Detected IBM fix pack: " + fixPack + ".Configuring spring boot application naming with maximum delay of " + result[0] + " seconds");
					logger.debug(kModule, "Setting connection delay properties- [MaxConnectionDelayInSeconds, LookupTaskDelayInSeconds]  with values: " + Arrays.toString(result));
					props.setProperty("introscope.agent.application.name.maxConnectionDelayInSeconds", String.valueOf(result[0]));
					props.setProperty("introscope.agent.application.name.lookupDelayInSeconds", String.valueOf(result[1]));
					return result;
				}
			}
		} catch (Exception e) {
			//Shouldn't come here
			logger.debug(kModule, e.getMessage(), e);
		}
		// A max of -1 selects the single-attempt path in the constructor.
		return new int[] {-1, lookupDelayInSecondsDefault};
	}

	private int findIbmFixPack() {
		return findIbmFixPack(System.getProperty("java.vm.name", "none"),
			System.getProperty("java.runtime.version", "8.0.5.0"));
	}

	private int findIbmFixPack(String vmName, String runtime) {
		String ibmNameKey = "IBM J9";
		if (vmName.startsWith(ibmNameKey) || vmName.startsWith(ibmNameKey.toLowerCase())) {
			//Sample java.runtime.version value: 8.0.5.0 - pxa6480sr5fp20-20180402_01(SR5 FP20)
			if (runtime.indexOf('-') != -1) {
				runtime = runtime.substring(0, runtime.indexOf('-'));
			}
			//Here we have runtime 8.0.5.0
			if (runtime.startsWith("8.0.5.")) {
				return Integer.valueOf(runtime.substring(6).trim());
			}
		}
		return -1;
	}
}
