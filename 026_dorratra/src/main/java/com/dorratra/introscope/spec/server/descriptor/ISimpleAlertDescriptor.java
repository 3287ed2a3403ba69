/*
 * Read-only view of a simple alert's settings: operator cookies, caution and danger target values,
 * and per-level alert periods with minimum counts per period.
 */
package com.dorratra.introscope.spec.server.descriptor;

public interface ISimpleAlertDescriptor {

	int getCombinationOperatorCookie();
	
	int getComparisonOperatorCookie();
	
	Number getCautionTargetValue();
	
	Number getDangerTargetValue();
	
	Long getCautionTargetValueAsLong();
	
	Long getDangerTargetValueAsLong();
	
	int getCautionAlertPeriod();
	
	int getCautionMinNumPerPeriod();
	
	int getDangerAlertPeriod();
	
	int getDangerMinNumPerPeriod();

}
