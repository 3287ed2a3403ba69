/*
 * Keeps the current overhead mode globally and fans every accepted change out to registered
 * listeners. Changes that come from the UI are rate-limited by a minimum interval between
 * successive changes.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class OverheadAdministrator {
	
	private static CopyOnWriteArrayList<IOverheadListener> overheadListeners = new CopyOnWriteArrayList<IOverheadListener>();
	private static volatile OverheadMode overheadMode = null;
	/**
	 * A value of 0 means no timed change yet, which disables the interval check.
	 */
	private static long lastModifiedOverheadMode = 0;
	public static volatile int OVERHEAD_MODE_CHANGE_FREQUENCY_LIMIT_IN_MIN = 30;
	
	
	public static boolean setOverheadMode(OverheadMode theOverheadMode, IModuleFeedbackChannel feedbackChannel, boolean updateFromUI) {
		if (updateFromUI) {
			// Example: with the limit at 30, the budget is 1,800,000 ms. After 600,000 ms the diff
			// is 1,200,000, so the warning says 20 minute(s) and the mode is left unchanged.
			// toMinutes truncates, so a diff of 59,999 reports 0.
			if (lastModifiedOverheadMode > 0) {
				long longTimeDiffInMs = System.currentTimeMillis() - lastModifiedOverheadMode;
				long diff =  (OVERHEAD_MODE_CHANGE_FREQUENCY_LIMIT_IN_MIN * 60 * 1000) -  longTimeDiffInMs;
				if (diff > 0) {
					feedbackChannel.warn("Ignore to change overhead level to " + getDisplayValue(theOverheadMode) + ", please modify the overhead level property again after " + TimeUnit.MILLISECONDS.toMinutes(diff) + " minute(s)");
					return false;
				}
			}
				
			// The timestamp is set only when a mode already exists, so the first UI setting does
			// not start the window. Non-UI calls skip the check and never update the stamp.
			if (overheadMode != null) {
				lastModifiedOverheadMode = System.currentTimeMillis();
			}	
		}

		
		overheadMode = theOverheadMode;
		// CopyOnWriteArrayList iterates a snapshot, so listeners can register or unregister during
		// notification without a ConcurrentModificationException.
		Iterator<IOverheadListener> iterator = overheadListeners.iterator();
		
		while (iterator.hasNext()) {
			IOverheadListener listener = iterator.next();
			listener.setOverheadMode(theOverheadMode);
		}
		
		return true;
	}

	/**
	 * Any value other than the two low modes, including null and DEFAULT, displays as normal.
	 */
	public static String getDisplayValue(OverheadMode theOverheadMode) {
		if (OverheadMode.ABSOLUTE_LOW == theOverheadMode) {
			return "none";
		} else if (OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND == theOverheadMode) {
			return "low"; 
		} else {
			return "normal"; 
		}
	}
	
	public static void registerOverheadControlSubscriber(IOverheadListener aSubscriber) {
		overheadListeners.add(aSubscriber);
	}
	
	
	public static void unregisterOverheadControlSubscriber(IOverheadListener aSubscriber) {
		overheadListeners.remove(aSubscriber);
	}
	
	
	public static OverheadMode getOverheadMode() {
		return overheadMode;
	}
}
