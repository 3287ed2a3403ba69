/*
 * Accumulates the call count, total, minimum and maximum of integer execute times, fed in one call
 * at a time through addCallData. The average is derived from the count and total.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers.dba;

public class PerformanceInfo {

	private long fTotalExecuteTime;
	private int fCallCount;
	private int fMinTime;
	private int fMaxTime;
	
	public void addCallData(int executeTime) {
		fCallCount++;
		fTotalExecuteTime += executeTime;
		// the first call sets the minimum, later calls only lower it
		fMinTime = (fCallCount == 1) ? executeTime : Math.min(fMinTime, executeTime);
		fMaxTime = Math.max(fMaxTime, executeTime);
	}
	
	public int getAverageExecuteTime() {
		// This uses truncating long division, so times of 3 and 4 give 7/2 = 3. At least one call
		// must be recorded first.
		return (int)(fTotalExecuteTime/fCallCount);
	}

	public int getCallCount() {
		return fCallCount;
	}

	public int getMinExecuteTime() {
		return fMinTime;
	}
		
	public int getMaxExecuteTime() {
		return fMaxTime;
	}

}
