/*
 * Holds shared data model limits; the 35-character item name limit bounds shutoff action labels.
 */
package com.dorratra.introscope.console.thornhill.manager;

public interface KThornhillDataModelConstants {
	
	public static final int kMetricDeepCacheEntryCount = 32;
	
	public static final int kQuantumsToAgeOldSubscription = 4;
			
	public static final int kItemNameCharacterLimit = 35;
	
}
