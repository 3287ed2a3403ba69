/*
 * Supplies aged sets as ConcurrentSet instances that use no per-thread maps.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class ConcurrentSetFactory implements IAgedSetFactory {

	public IAgedSet getAgedSet(IModuleFeedbackChannel feedback) {
		return new ConcurrentSet(feedback, false);
	}
}
