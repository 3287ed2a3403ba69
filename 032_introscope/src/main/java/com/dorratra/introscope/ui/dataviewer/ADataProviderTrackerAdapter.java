/*
 * Keeps a synchronized list of tracker listeners and sends each threshold or force-disable change
 * to every listener registered when the notification starts.
 */
package com.dorratra.introscope.ui.dataviewer;

import com.dorratra.ui.ThresholdValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ADataProviderTrackerAdapter implements IDataProviderTrackerAdapter {
	private final static IDataProviderTrackerListener[] kZeroLengthDataProviderTrackerArray = new IDataProviderTrackerListener[0];
	/**
	 * An ArrayList, so the same listener can be added twice and is then notified twice; remove
	 * drops one occurrence at a time.
	 */
	private final List fListeners;

	protected ADataProviderTrackerAdapter() {
		fListeners = Collections.synchronizedList(new ArrayList(2));
	}

	public void IDataProviderTrackerAdapter_addListener(IDataProviderTrackerListener listener) {
		fListeners.add(listener);
	}

	public void IDataProviderTrackerAdapter_removeListener(IDataProviderTrackerListener listener) {
		fListeners.remove(listener);
	}

	protected final void notifyListenersOfThresholdChange(ThresholdValue oldThreshold, ThresholdValue newThreshold) {
		// Copying to an array first means listeners added or removed during a callback do not
		// disturb this loop.
		IDataProviderTrackerListener[] listeners = (IDataProviderTrackerListener[]) fListeners.toArray(kZeroLengthDataProviderTrackerArray);
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].IDataProviderTrackerListener_thresholdChanged(oldThreshold, newThreshold);
		}
	}

	protected final void notifyListenersOfHistoricalQueryForceDisableChange(boolean oldForceDisable, boolean newForceDisable) {
		IDataProviderTrackerListener[] listeners = (IDataProviderTrackerListener[]) fListeners.toArray(kZeroLengthDataProviderTrackerArray);
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].IDataProviderTrackerListener_historicalQueryForceDisableChanged(oldForceDisable, newForceDisable);
		}
	}
}
