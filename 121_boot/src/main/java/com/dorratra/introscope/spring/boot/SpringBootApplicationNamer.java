/*
 * Derives a global application name for a Spring Boot process, retrying on the agent's common
 * heartbeat. The constructor works out an attempt count and a delay, taken from agent properties
 * or from fixed values on some IBM J9 runtimes, and schedules the first run. Each run asks the
 * Spring Boot Env endpoint MBean for spring.application.name and appends any active profiles.
 * After the last failed attempt, the class name most recently reported to onMethod is used
 * instead, and later onMethod calls set that name directly. The state is kept in static volatile
 * fields, so all instances and the heartbeat and subscriber threads share it.
 */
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
    private static final int lookupDelayInSecondsDefault = 10;
    private static final int initialDelayInSecondsIBM = 60;

    /**
     * Counts attempts that ended without a name and is compared with attempts after each such run.
     */
    private static volatile int executionCount = 0;
    /**
     * Fallback name: the declaring class of the last method passed to onMethod.
     */
    private static volatile String className = null;
    /**
     * Set once every attempt has failed, so that later onMethod calls apply the class name at
     * once.
     */
    private static volatile boolean jmxCycleFinished = false;
    /**
     * Guard so that only the first name passed to setApplicationName is applied.
     */
    private static volatile boolean canSetName = true;
    /**
     * Marks the quick first run scheduled when no maximum delay gives more than one attempt.
     */
    private static volatile boolean delayNotConfiguredAndFirstTime = false;

    private final int attempts;
    private final int delay;
    private IModuleFeedbackChannel logger;
    private IAgent fAgent;

    public SpringBootApplicationNamer(IAgent agent) {
        logger = agent.IAgent_getModuleFeedback();
        fAgent = agent;
        int[] delays = findAndSetDelays();
        int maxDelay = delays[0];
        delay = delays[1];
        int attemptCount;
        // The maximum is rounded up to whole delays, for example 30 and 10 give 3 attempts, 120
        // and 60 give 2, and 5 and 10 become 20 and 10, giving 2; -1 (not configured) gives 1.
        if (maxDelay >= 0) {
            if (maxDelay <= delay) {
                maxDelay = 2 * delay;
            }
            maxDelay = (maxDelay / delay) + (maxDelay % delay == 0 ? 0 : 1);
            attemptCount = maxDelay;
        } else {
            attemptCount = 1;
        }
        // The delay is passed to the heartbeat as delay * 1000, so a lookup delay of 10 schedules
        // the first run 10000 later.
        if (attemptCount > 1) {
            fAgent.IAgent_getCommonHeartbeat().addBehavior(this, "Springboot Naming", true, delay * 1000, false, 1);
            attempts = attemptCount;
        } else {
            // With a single attempt, a quick run after 100 is made first, and the configured
            // attempt follows it after the delay.
            attempts = 1 + 1; // 1st attempt + 1 execution
            delayNotConfiguredAndFirstTime = true;
            fAgent.IAgent_getCommonHeartbeat().addBehavior(this, "Springboot Naming", true, 100, true, 1);
        }
        logger.info(kModule,"Spring Boot extension initialized");
    }

    private synchronized void setApplicationName(String name) {
        if (canSetName) {
            logger.info(kModule,"Spring Boot application found");
            ApplicationNameInfo.setGlobalApplicationName(name, "spring-boot");
            canSetName = false;
        }
    }

    public synchronized void ITimestampedRunnable_execute(long timestamp) {
        try {
            if (delayNotConfiguredAndFirstTime) {
                delayNotConfiguredAndFirstTime = false;
                // On the quick first run, the JMX lookup is skipped when Tomcat's Bootstrap class
                // is visible to the system class loader. The thrown exception is caught below and
                // counted as a failed attempt, so the lookup is retried after the delay.
                if (ClassLoader.getSystemClassLoader().getResource("org/apache/catalina/startup/Bootstrap.class") != null) {
                    throw new Exception("Avoiding famous JUL deadlock in tomcat");
                }
            }
            logger.debug(kModule,"Invoking springboot Mbean to find application name");
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            // A missing endpoint, a missing key or a failed cast throws here or below and is
            // caught at the end as a failed attempt.
            Map environment = (Map)server.invoke(new ObjectName("org.springframework.boot:type=Endpoint,name=Env"), "environment", new Object[0], null);
            List<String> activeProfiles = (List)environment.get("activeProfiles");
            String activeProfilesCSV = null;
            // Joins the profiles with commas, for example dev and eu give "dev,eu"; an empty list
            // leaves the value null.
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
            List<Map<String, Object>> propertySources = (List<Map<String, Object>>) environment.get("propertySources");
            // Only sources whose name starts with applicationConfig: are read, and when several
            // set the property the last one wins.
            for (Map<String, Object> propertySource : propertySources) {
                if (propertySource.get("name").toString().startsWith("applicationConfig:")) {
                    Map<String, Object> appNameProperty = (Map<String, Object>) ((Map)propertySource.get("properties")).get("spring.application.name");
                    if (appNameProperty != null) {
                        applicationName = appNameProperty.get("value").toString();
                    }
                }
            }
            // For example "orders" with profiles "dev,eu" becomes "orders-dev,eu".
            if (activeProfilesCSV != null && applicationName != null)
                applicationName += "-" +activeProfilesCSV;
            if (applicationName != null) {
                logger.debug(kModule,"Attempting to set SpringBoot application name to derived name: "+applicationName);
                setApplicationName(applicationName);
                // Returning here skips the counter and does not schedule another run, so discovery
                // stops.
                return;
            }
        } catch (Throwable t) {
            logger.trace(kModule,"Naming discovery attempt failed with ", t);
        }
        executionCount++;
        // With attempts at 2, the second failure ends the cycle, and the class name is used if one
        // has been seen.
        if (executionCount == attempts) {
            if (className != null) {
                logger.debug(kModule,"Attempting to set SpringBoot application name to application class name : "+className);
                setApplicationName(className);
            }
            jmxCycleFinished = true;
        } else {
            // Each failure before the last schedules the next run one delay later.
            fAgent.IAgent_getCommonHeartbeat().addBehavior(this, "Springboot Naming", true, delay * 1000, false, 1);
        }
    }

    public void onClass(IModeledClass modeledClass) {

    }

    /**
     * Every call replaces the fallback name. Once a name has been set, setApplicationName ignores
     * later names.
     */
    public synchronized void onMethod(IModeledMethod modeledMethod) {
        String applicationName = modeledMethod.getModeledClass().getClassName().getNameString();
        className = applicationName;
        if (jmxCycleFinished) {
            logger.debug(kModule,"Attempting to set SpringBoot application name to application class name: "+applicationName);
            setApplicationName(className);
        }
    }

    /**
     * Returns {maximum delay, lookup delay} in seconds, with -1 meaning no maximum. An explicit
     * maximum property wins. Otherwise an IBM fix pack from 5 to 41 gives {120, 60}, which is also
     * written back into the properties. A parse error falls back to {-1, 10}.
     */
    private int[] findAndSetDelays() {
        try {
            IndexedProperties props = fAgent.IAgent_getIndexedProperties();
            String maxDelayInseconds = props.getProperty("introscope.agent.application.name.maxConnectionDelayInSeconds");
            String lookupDelay = props.getProperty("introscope.agent.application.name.lookupDelayInSeconds", String.valueOf(lookupDelayInSecondsDefault));
            if (maxDelayInseconds != null) return new int[]{Integer.parseInt(maxDelayInseconds), Integer.parseInt(lookupDelay)};

            int fixPack = findIbmFixPack();
            if (5 <= fixPack && fixPack <= 41) {
                int[] result = new int[] {2 * initialDelayInSecondsIBM, initialDelayInSecondsIBM};
                logger.info(kModule,"Detected IBM fix pack: "+ fixPack +".Configuring spring boot application naming with maximum delay of " + result[0] + " seconds");
                logger.debug(kModule,"Setting connection delay properties- [MaxConnectionDelayInSeconds, LookupTaskDelayInSeconds]  with values: " + Arrays.toString(result));
                props.setProperty("introscope.agent.application.name.maxConnectionDelayInSeconds", String.valueOf(result[0]));
                props.setProperty("introscope.agent.application.name.lookupDelayInSeconds", String.valueOf(result[1]));
                return result;
            }
        } catch (Exception e) {
            logger.debug(kModule,e.getMessage(), e);
        }
        return new int [] {-1, lookupDelayInSecondsDefault};
    }

    private int findIbmFixPack() {
        return findIbmFixPack(System.getProperty("java.vm.name", "none"), System.getProperty("java.runtime.version", "8.0.5.0"));
    }

    private int findIbmFixPack(String vmName, String runtime) {
        String ibmNameKey = "IBM J9";
        if (vmName.startsWith(ibmNameKey) || vmName.startsWith(ibmNameKey.toLowerCase())) {
            if (runtime.indexOf('-') != -1) {
                runtime = runtime.substring(0, runtime.indexOf('-'));
            }
            if (runtime.startsWith("8.0.5.")) {
                return Integer.valueOf(runtime.substring(6).trim());
            }
        }
        return -1;
    }
}
