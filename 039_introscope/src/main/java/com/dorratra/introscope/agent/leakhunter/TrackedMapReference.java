package com.dorratra.introscope.agent.leakhunter;

import java.util.Map;

/**
 * A tracked reference to an associated map.
 */
public class TrackedMapReference
  extends ATrackedLeakReference
{
    /**
     * Assumes the tracked object is a Map. A throwing size() is caught by the leak check.
     */
    protected int getTrackedObjectSize(Object trackedObject) {
        return ((Map) trackedObject).size();
    }
}
