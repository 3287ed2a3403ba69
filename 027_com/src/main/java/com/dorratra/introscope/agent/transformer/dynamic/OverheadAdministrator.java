/*
 * Holds the process-wide overhead mode and pushes each accepted change to registered listeners,
 * with a minimum interval between changes. The listener list is copy-on-write, so registering or
 * unregistering during a broadcast does not disturb the loop in progress.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.concurrent.CopyOnWriteArrayList;

public class OverheadAdministrator {
    private static CopyOnWriteArrayList<IOverheadListener> overheadListeners = new CopyOnWriteArrayList<IOverheadListener>();

    private static volatile OverheadMode overheadMode = null;
    private static long lastModifiedOverheadMode = 0;

    public static volatile int OVERHEAD_MODE_CHANGE_FREQUENCY_LIMIT_IN_MIN = 30;
    
    public static void setOverheadMode(OverheadMode overheadMode, IModuleFeedbackChannel feedbackChannel)
    {
        // The throttle starts only after the first change away from a non-null mode. The initial
        // set from null leaves the timestamp at 0, and the next set records it. With the default
        // 30 minutes, any further set within 30*60*1000 = 1,800,000 ms is rejected with a warning.
        // The feedback channel is used only on that rejection path.
        if (lastModifiedOverheadMode > 0)
        {
            long longTimeDiffInMs = System.currentTimeMillis() - lastModifiedOverheadMode;
            if (longTimeDiffInMs < (OVERHEAD_MODE_CHANGE_FREQUENCY_LIMIT_IN_MIN * 60 * 1000))
            {
                feedbackChannel.warn("Failed to change overhead level to " + getDisplayValue(overheadMode));
                return;
            }
        }

        if (OverheadAdministrator.overheadMode != null)
        {
            lastModifiedOverheadMode = System.currentTimeMillis();
        }

        OverheadAdministrator.overheadMode = overheadMode;
        for(IOverheadListener listener: overheadListeners)
        {
            listener.setOverheadMode(overheadMode);
        }
    }

    /**
     * A null mode is shown as normal, the same as DEFAULT.
     */
    private static String getDisplayValue(OverheadMode overheadMode)
    {
        if (OverheadMode.ABSOLUTE_LOW == overheadMode)
        {
            return "none";
        }
        else if (OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND == overheadMode)
        {
            return "low";
        }

        return "normal";
    }

    public static void registerOverheadControlSubscriber(IOverheadListener listener)
    {
        overheadListeners.add(listener);
    }

    public static void unregisterOverheadControlSubscriber(IOverheadListener listener)
    {
        overheadListeners.remove(listener);
    }

    public static OverheadMode getOverheadMode()
    {
        return overheadMode;
    }
}
