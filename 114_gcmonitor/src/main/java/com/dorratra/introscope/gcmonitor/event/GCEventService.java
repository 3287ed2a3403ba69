/*
 * Watches the JVM's garbage collectors through JMX notifications and decides which collection
 * events are worth reporting. doStartService picks one major and one minor collector bean that can
 * emit notifications, schedules a heartbeat behaviour that zeroes a per-interval event counter,
 * and registers three hot configuration properties. Changing the level property makes
 * updateNotificationListener detach the shared listener and reattach it to the major collector,
 * the minor collector, both, or neither. shouldSendGCEvent then filters each event by duration
 * threshold and per-interval clamp, reading the same static fields those properties write.
 */
package com.dorratra.introscope.gcmonitor.event;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.hot.EnumConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveLongConfigurationProperty;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.ListenerNotFoundException;
import javax.management.NotificationEmitter;

/**
 * The GC Event service listens to garbage collector events and reports them.
 *
 */
public class GCEventService extends ASimpleService
{
    private static IAgent fAgent;

    private static final String SERVICE_NAME = "GC Event Service";

    private static Module module = new Module("GC Event");

    private static IModuleFeedbackChannel feedbackChannel;

    private static GCNotificationListener gcNotificationListener;

    private static long jvmStartTime;

    private static GarbageCollectorMXBean fMinorGarbageCollectorBean;

    private static GarbageCollectorMXBean fMajorGarbageCollectorBean;

    /**
     * These two flags record whether the shared listener is currently attached to each bean, so
     * that removal is attempted only after a successful add.
     */
    private static boolean isMajorGcSet = false;

    private static boolean isMinorGcSet = false;

    /**
     * Incremented by shouldSendGCEvent and zeroed by the heartbeat behaviour, which may run on
     * different threads, hence the atomic type.
     */
    private static AtomicLong eventCountPerInterval = new AtomicLong(0);
    
    private static IRegisteredBehavior eventCountBehavior;

    private static String GCTHRESHOLD = "introscope.agent.gcmonitor.event.threshold";

    private static long gcEventThresholdInMs = 100;
    
    private static String GCCLAMP = "introscope.agent.gcmonitor.event.clamp.per.interval";

    private static long gcEventClamp = 5;

    private static final String EventLevelKey = "introscope.agent.gcmonitor.event.level";

    /**
     * Used as a position in eventLevelValidValues: 0 none, 1 major, 2 minor, 3 all, matching the
     * checks in updateNotificationListener; the default 1 watches major collections only.
     */
    private static int eventLevel = 1;

    private static String eventLevelValidValues[] = { "none", "major", "minor", "all"};

    public GCEventService()
    {
        super(SERVICE_NAME);
    }

    protected void doStartService(IAgent agent, Map properties)
    {
        fAgent = agent;
        feedbackChannel = agent.IAgent_getModuleFeedback();
        Properties localProperties = System.getProperties();
        String javaVendorValue = (String)localProperties.get("java.vendor");
        String javaVersionValue = (String)localProperties.get("java.version");
        String javaVmNameValue = (String)localProperties.get("java.vm.name");
        feedbackChannel.info(module, "Java Vendor is '" + javaVendorValue + "'.");
        feedbackChannel.info(module, "Java Version is '" + javaVersionValue + "'.");
        feedbackChannel.info(module, "Java VM Name is '" + javaVmNameValue + "'.");

        // When no recognised collector is found, the listener stays null, so later level changes
        // leave notifications untouched and jvmStartTime stays 0.
        if (loadGarbageCollectorMXBean())
        {
        	// Each run of this behaviour zeroes the counter and so opens a fresh clamp window for
        	// shouldSendGCEvent.
        	eventCountBehavior = agent.IAgent_getCommonHeartbeat().addBehavior(
        		new ITimestampedRunnable()
               	{
               	    public void ITimestampedRunnable_execute(long nowInMillis)
               	    {
               	    	eventCountPerInterval.set(0);
               	    }
               	}, 
               	"Reset GC Event Count",
               	true, 15000L, true
        	);
        	
            // Milliseconds since the epoch at which the JVM started, as reported by the runtime
            // bean.
            jvmStartTime = ManagementFactory.getRuntimeMXBean().getStartTime();
            // Created before the properties are added so that a set call on the level property
            // finds a listener to attach; updateNotificationListener returns early while this is
            // null.
            gcNotificationListener = new GCNotificationListener(agent);
            agent.IAgent_getConfigurationManager().add(new GCEventThresholdProperty(agent), true);
            agent.IAgent_getConfigurationManager().add(new GCEventClampProperty(agent), true);
            agent.IAgent_getConfigurationManager().add(new GCEventLevelProperty(agent), true);
            feedbackChannel.info(module, "GC Event Service is started.");
        }
        else
        {
            feedbackChannel.info(module, "GC Event Service is not supported.");
        }
    }

    private final class GCEventLevelProperty extends EnumConfigurationProperty
    {
        private GCEventLevelProperty(IAgent agent)
        {
            // The current eventLevel, boxed, is the default handed to the enum property.
            super(EventLevelKey, new Integer(eventLevel), eventLevelValidValues, agent.IAgent_getModuleFeedback(), module, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            // The level must be stored before reattaching, because updateNotificationListener
            // reads it to choose which beans get the listener.
            eventLevel = ((Integer)newValue).intValue();
            // update the notification listener when the property is changed.
            updateNotificationListener();
        }
    }

    /**
     * Only beans that implement NotificationEmitter are considered, and they are sorted by known
     * collector names; on a G1 JVM, "G1 Young Generation" becomes the minor bean and "G1 Old
     * Generation" the major one. If several beans match one group, the last one iterated wins.
     * Returns true when at least one group was filled.
     */
    private static synchronized boolean loadGarbageCollectorMXBean()
    {
        List<GarbageCollectorMXBean> gcbeans = ManagementFactory.getGarbageCollectorMXBeans();
        Iterator<GarbageCollectorMXBean> iterator = gcbeans.iterator();
        while (iterator.hasNext())
        {
            GarbageCollectorMXBean gcbean = iterator.next();
            if (gcbean instanceof NotificationEmitter)
            {
                String gcName = gcbean.getName();
                // IBM JVM uses 'global' and 'partial'
                if (gcName.equals("PS MarkSweep")
                    || gcName.equals("G1 Old Generation")
                	|| gcName.equals("ConcurrentMarkSweep") // CMS full GC
                    || gcName.equals("MarkSweepCompact")
                    || gcName.equals("global"))
                {
                    fMajorGarbageCollectorBean = gcbean;
                }
                else if (gcName.equals("PS Scavenge") // Stop-the-world minor GC
                			|| gcName.equals("G1 Young Generation")
                			|| gcName.equals("ParNew") // CMS minor GC
                			|| gcName.equals("Copy")
                			|| gcName.equals("scavenge")
                        	|| gcName.equals("partial"))
                {
                    fMinorGarbageCollectorBean = gcbean;
                }
            }
        }
        if (fMajorGarbageCollectorBean == null && fMinorGarbageCollectorBean == null)
        {
            return false;
        }
        return true;
    }

    /**
     * Verify the instrument garbage collector and then add notification listeners accordingly.
     */
    public static void updateNotificationListener()
    {
        // Removing both listeners before adding avoids registering the same listener twice; for
        // example, switching from level 3 to level 1 detaches both, then reattaches only the major
        // bean.
        if (gcNotificationListener != null)
        {
            // remove major GC
            if (fMajorGarbageCollectorBean != null)
            {
                if (isMajorGcSet)
                {
                    // If the bean reports the listener as not found, the exception is swallowed
                    // and the flag stays true.
                    try
                    {
                        ((NotificationEmitter)fMajorGarbageCollectorBean).removeNotificationListener(gcNotificationListener);
                        feedbackChannel.info(module, "Major GC Notification Listener is removed.");
                        isMajorGcSet = false;
                    }
                    catch (ListenerNotFoundException e)
                    {
                    }
                }
            }

            // remove minor GC
            if (fMinorGarbageCollectorBean != null)
            {
                if (isMinorGcSet)
                {
                    try
                    {
                        ((NotificationEmitter)fMinorGarbageCollectorBean).removeNotificationListener(gcNotificationListener);
                        feedbackChannel.info(module, "Minor GC Notification Listener is removed.");
                        isMinorGcSet = false;
                    }
                    catch (ListenerNotFoundException e)
                    {
                    }
                }
            }

            // add minor GC if eventLevel is minor collection or all
            if (eventLevel == 2 || eventLevel == 3)
            {
                if (fMinorGarbageCollectorBean != null)
                {
                    ((NotificationEmitter)fMinorGarbageCollectorBean).addNotificationListener(gcNotificationListener, null, null);
                    isMinorGcSet = true;
                    feedbackChannel.info(module, "Minor GC Notification Listener is added.");
                }
            }
            // add major GC if eventLevel is major collection or all
            if (eventLevel == 1 || eventLevel == 3)
            {
                if (fMajorGarbageCollectorBean != null)
                {
                    ((NotificationEmitter)fMajorGarbageCollectorBean).addNotificationListener(gcNotificationListener, null, null);
                    isMajorGcSet = true;
                    feedbackChannel.info(module, "Major GC Notification Listener is added.");
                }
            }
        }
    }

    public static boolean isEventMonitorEnabled()
    {
        // Any level other than 0 ("none") counts as enabled, even when the matching collector bean
        // is absent.
        return eventLevel > 0;
    }

    private final class GCEventThresholdProperty extends PositiveLongConfigurationProperty
    {
        private GCEventThresholdProperty(IAgent agent)
        {
            super(GCTHRESHOLD, gcEventThresholdInMs, agent.IAgent_getModuleFeedback(), module, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            // The new threshold takes effect on the next call to shouldSendGCEvent, since that
            // method reads this field directly.
            gcEventThresholdInMs = ((Long)newValue).intValue();
        }
    }

    private final class GCEventClampProperty extends PositiveLongConfigurationProperty
    {
        private GCEventClampProperty(IAgent agent)
        {
            super(GCCLAMP, gcEventClamp, agent.IAgent_getModuleFeedback(), module, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            // Read on every call of shouldSendGCEvent as the strict upper bound for the
            // per-interval count.
            gcEventClamp = ((Long)newValue).intValue();
        }
    }

    /**
     * Send result when:
     * <ul>
     * <li>startTime >= 0 && duration >= 0
     * <li>duration >= gcEventThresholdInMs
     * <li>eventCountPerInterval < gcEventClamp
     * </ul>
     *
     * @param duration the time it takes to finish GC
     * @param startTime the timestamp when GC was triggered
     * @return whether the GC should be sent or not
     */
    public static boolean shouldSendGCEvent(long duration, long startTime)
    {
        // skip negative start times or durations
        if ((startTime >= 0) && (duration >= 0)) {
            // if duration is not within thresholds skip it
            if (duration >= gcEventThresholdInMs) {
                // reached clamp then skip it
                if (eventCountPerInterval.incrementAndGet() < gcEventClamp) {
                    // The counter is incremented before the comparison, so with the default clamp
                    // of 5, counts 1 to 4 pass and the fifth qualifying event in an interval is
                    // dropped; at most clamp minus one events are sent.
                    return true;
                }
            }
        }
        // Events rejected for a negative value or a short duration return here without touching
        // the counter, so they use none of the clamp budget.
        return false;
    }

    public static long getJvmStartTime()
    {
        // Stays 0 unless doStartService found a collector bean.
        return jvmStartTime;
    }
}
