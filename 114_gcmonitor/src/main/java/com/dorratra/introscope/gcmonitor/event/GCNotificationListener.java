/*
 * For each garbage collection notification received while GC event monitoring is enabled, decodes
 * the notification's CompositeData, asks GCEventService whether the collection passes, turns its
 * JVM-relative start into an absolute time, and queues one TransactionComponentData on the agent.
 * Its parameters carry the GC trace type, name, action, cause, id, duration and, per memory pool,
 * used bytes before and after. Only the agent reference is kept between notifications.
 */
package com.dorratra.introscope.gcmonitor.event;

import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.server.transactiontrace.KTransactionTraceConstants;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.Module;

import java.lang.management.MemoryUsage;
import java.util.HashMap;
import java.util.Map;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

/**
 * Turns a garbage collector's notifications into GC events ("GC" trace type) that the agent sends
 * with its transaction events: one event per collection that GCEventService lets through (its
 * threshold and clamp), timed from the collection's start and lasting its duration.
 */
public class GCNotificationListener implements NotificationListener
{
    /**
     * Module under which the debug line is checked and written.
     */
    private static final Module module = new Module("GC Event");

    private final IAgent fAgent;

    public GCNotificationListener(IAgent agent)
    {
        fAgent = agent;
    }

    public void handleNotification(Notification notification, Object handback)
    {
        // Other notification types, and notifications arriving while monitoring is off, return
        // before any decoding.
        if (!GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION.equals(notification.getType())
            || !GCEventService.isEventMonitorEnabled())
        {
            return;
        }
        GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo.from((CompositeData)notification.getUserData());
        GcInfo gcInfo = info.getGcInfo();
        // GcInfo's start time is relative to the JVM's start
        if (!GCEventService.shouldSendGCEvent(gcInfo.getDuration(), gcInfo.getStartTime()))
        {
            return;
        }
        // GcInfo's start is an offset from JVM start; with a JVM start of 1,000,000 and an offset
        // of 5,000 the event starts at 1,005,000.
        long startTime = GCEventService.getJvmStartTime() + gcInfo.getStartTime();

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(KTransactionTraceConstants.kTraceTypeParameterKey, KTransactionTraceConstants.kGCEventSymbol);
        parameters.put("GC Name", info.getGcName());
        parameters.put("GC Action", info.getGcAction());
        parameters.put("GC Cause", info.getGcCause());
        parameters.put("GC Id", String.valueOf(gcInfo.getId()));
        parameters.put("GC Duration (ms)", String.valueOf(gcInfo.getDuration()));
        Map<String, MemoryUsage> before = gcInfo.getMemoryUsageBeforeGc();
        // Pools are taken from the after-GC map; a pool missing from the before map shows "?", for
        // example "? -> 2048 bytes".
        for (Map.Entry<String, MemoryUsage> after : gcInfo.getMemoryUsageAfterGc().entrySet())
        {
            MemoryUsage used = before.get(after.getKey());
            parameters.put("Memory Pool|" + after.getKey(), (used == null ? "?" : String.valueOf(used.getUsed()))
                + " -> " + after.getValue().getUsed() + " bytes");
        }

        // Event named by collector, for example "GC Event|" followed by the GC name, lasting the
        // collection's duration in milliseconds.
        TransactionComponentData event = TransactionComponentData.createMilliSecTransactionComponentData(
            "GC Event|" + info.getGcName(), startTime, gcInfo.getDuration(), parameters);
        fAgent.IAgent_queueEvent(event);
        // Checked first so the debug text is only built when it will be written.
        if (fAgent.IAgent_getModuleFeedback().isDebugEnabled(module))
        {
            fAgent.IAgent_getModuleFeedback().debug(module, "GC event sent: " + info.getGcName() + " " + info.getGcAction()
                + " (" + info.getGcCause() + "), " + gcInfo.getDuration() + " ms");
        }
    }
}
