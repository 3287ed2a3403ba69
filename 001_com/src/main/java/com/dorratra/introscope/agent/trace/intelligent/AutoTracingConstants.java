package com.dorratra.introscope.agent.trace.intelligent;

/**
 * This class is used to hold the constants which are used in different helper classes.
 */

public class AutoTracingConstants
{
	/** Value given to the <code>Criteria</code> key if error related criteria matched. */
	public static final String kErrorCriterionKey = "Error";
	
	/** Value given to the <code>Criteria</code> key if explicit Autotrace criteria matched. */
	public static final String kAutoTriggerCriterionKey = "Autotrace Trigger Criteria";
	
	/** Used to tag TT that are autotraced. */
	public static final String kAutoTraceReason = "Autotrace";
	
	/**Value given to the <code>Criteria</code> key if related to cross process trace */
	public static final String kCrossProcessCriterionKey = "Cross Process Trigger";
	
	/** Value indicating that a trace was autoTraced */
	public static final String kIsAutoTraced = "1";
	
	/** Value indicating that a trace was not autoTraced */
	public static final String kIsNotAutoTraced = "0";
}
