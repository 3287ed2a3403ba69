package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts repeats of each error message and refuses further snapshots for it once the limit is
 * reached, until the next periodic clear.
 */
public class IdenticalErrorsCache implements ITimestampedRunnable {


	private IAgent agent;
	private int maxErrorLimit;
	private long timePeriodMinute;
	/**
	 * Static: every instance shares the map most recently assigned by a constructor.
	 */
	private static Map identicalErrorsMap; // A map of String error messages and corresponding error count since the error
	private final IModuleFeedbackChannel feedbackChannel;
	private IRegisteredBehavior resetIdenticalErrorsCacheBehavior;
	
	public IdenticalErrorsCache(IAgent agentInstance, int maxErrorCount, long period){
		agent = agentInstance;
		feedbackChannel = agent.IAgent_getModuleFeedback();
		maxErrorLimit = maxErrorCount;
		// Whole minutes for the log text only: 300000 ms gives 5, and anything under 60000 gives
		// 0.
		timePeriodMinute = period/1000/60;
		identicalErrorsMap = agent.IAgent_getConcurrentMapFactory().getConcurrentCappedMap("IdenticalErrorsCache");
		//Periodic clean up of the cache is done based on the given period
		
		resetIdenticalErrorsCacheBehavior = agent.IAgent_getCommonHeartbeat().addBehavior(this, "Identical Error Count Cache Clear", true, period, false);
	}


	/*
	 * This runs periodically and flushes the identical errors cache,
	 * thereby getting rid of the error messages stale because of
	 * lack of recurrence.
	 * @see com.dorratra.util.heartbeat.ITimestampedRunnable#ITimestampedRunnable_execute(long)
	 */
	public void ITimestampedRunnable_execute(long nowInMillis) {
		if (identicalErrorsMap != null) {
			identicalErrorsMap.clear();
		}
	}


	public void setMaxErrorLimit(int count){
		maxErrorLimit = count;
	}


	/*
	 * This caches the error messages together with  the recurrence count
	 * upto the configured limit.  The caller will get false if the count
	 * reaches the limit provided the most current error occurrence matches 
	 * the messages in the cache. Else it will always return true
	 */
	public boolean request(String errorMessage){
		
		// With maxErrorLimit 3, the first occurrence stores 0 and passes. Repeats 2 and 3 reach 1
		// and 2 and pass; repeat 4 reaches 3, logs once, and is refused.
		if ( identicalErrorsMap.containsKey(errorMessage)  ){
			int nextValue = ((AtomicInteger)identicalErrorsMap.get(errorMessage)).incrementAndGet();
			if ( nextValue < maxErrorLimit ) {
				return true;
			} else if (nextValue == maxErrorLimit ){
				feedbackChannel.info("Temporarily no errorsnapshot will be sent for the error (" + errorMessage
															+ "); because more than " +maxErrorLimit
															+ " same errors have occurred in " + timePeriodMinute  + " (min).");
				return false;
			}
			// Counts past the limit are refused without logging again.
			return false;
		} else{
			identicalErrorsMap.put(errorMessage, new AtomicInteger(0));														
			return true;
		}
	}
	
	public void resetErrorCountCleanPeriod(IntervalHeartbeat errorsnapshotClearHeartbeat,long newPeriod){
		if ( resetIdenticalErrorsCacheBehavior != null ){
			errorsnapshotClearHeartbeat.removeBehavior(resetIdenticalErrorsCacheBehavior);
		}
		timePeriodMinute = newPeriod/1000/60;
		//Enable clean up of the cache based on the new period after clean up of 
		//any existing behavior
		if ( newPeriod != 0L ) {
			// A period of 0 removes the old clearing and adds none, so counts are never cleared
			// after that.
			resetIdenticalErrorsCacheBehavior = errorsnapshotClearHeartbeat.addBehavior(this, "Identical Error Count Cache Clear", true, newPeriod, true);
		} 
	}
}
