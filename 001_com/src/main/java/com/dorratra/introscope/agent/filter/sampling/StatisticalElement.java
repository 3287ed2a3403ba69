/*
 * Pairs a pending sampling callback with an id and a numeric value. COMPARATOR orders elements by
 * value in ascending order, so a PriorityQueue built with it keeps the smallest value at its head.
 */
package com.dorratra.introscope.agent.filter.sampling;

import com.dorratra.introscope.agent.transactiontrace.ISamplingResult;

import java.util.Comparator;

final class StatisticalElement {
	final ISamplingResult.Callback pendingCallback;

	final String id;
	final long value;
	
	StatisticalElement(ISamplingResult.Callback pendingCallback, String id, long value) {
		this.pendingCallback = pendingCallback;
		this.id = id;			
		this.value = value;
	}	
	
	static final Comparator<StatisticalElement> COMPARATOR = new Comparator<StatisticalElement>() {
		@Override
		public int compare(StatisticalElement o1, StatisticalElement o2) {
			// The values are compared directly instead of subtracted, so extreme long values
			// cannot overflow the result.
			if (o1.value < o2.value)
				return -1;
			if (o1.value > o2.value)
				return 1;
			return 0;
		}			
	};
}
