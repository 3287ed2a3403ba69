package com.dorratra.introscope.agent.leakhunter;

import java.util.Collection;

/**
 * A tracked reference to an associated collection.
 */
public final class TrackedCollectionReference
  extends ATrackedLeakReference
{
    /**
     * Assumes the tracked object is a Collection. A throwing size() is caught by the leak check.
     */
    protected int getTrackedObjectSize(Object trackedObject) {
        return ((Collection) trackedObject).size();
    }
}
