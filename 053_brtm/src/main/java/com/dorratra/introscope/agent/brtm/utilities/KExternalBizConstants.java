/*
 * Defines the short field keys, separators and module names shared by the browser and mobile
 * transaction code. It also defines a lookup from some single-letter keys to "x-apm-bt." display
 * labels. Every member is a static constant, and the map is filled once when the class loads.
 */
package com.dorratra.introscope.agent.brtm.utilities;

import com.dorratra.util.feedback.Module;

import java.util.HashMap;
import java.util.Map;

public final class KExternalBizConstants
{
	public final static String kTenantKey = "t";
	public final static String kDeviceKey = "d";
	public final static String kSDKVersionKey = "v";
	public final static String kWireleseProviderCarrierKey = "n";
	public final static String kWireleseConnectionTypeKey = "l";
	public final static String kOSKey = "p";
	public final static String kOSVersionKey = "pv";
	public final static String kLocationKey = "g";
	/**
	 * These are the same "bs" and "bt" strings that CookieUtils writes into the response cookie
	 * value.
	 */
	public final static String kBusinessServiceNameKey = "bs";
	public final static String kBusinessTransactionNameKey = "bt";	
	public final static String kAppnameKey = "a";
	public final static String kMetricHeaderKey = "bt-name";
	public final static String kSegmentSeparator = "$";
	
	/**
	 * The map covers eight of the single-letter keys. It has no entry for "pv", "bs", "bt", "c" or
	 * "w", so lookups on those return null. "p" maps to the "OS Version" label. The HashMap stays
	 * mutable after loading.
	 */
	public static final Map<String, String> propertykeys = new HashMap<String, String>(); 
	static
	{
		propertykeys.put("n", "x-apm-bt.Carrier");
		propertykeys.put("g", "x-apm-bt.Location");
		propertykeys.put("d", "x-apm-bt.Device");
		propertykeys.put("p", "x-apm-bt.OS Version");
		propertykeys.put("l", "x-apm-bt.Connection");
		propertykeys.put("v", "x-apm-bt.Identifier Version");
		propertykeys.put("t", "x-apm-bt.Tenant");
		propertykeys.put("a", "x-apm-bt.Application Name");
	};
	
	public final static String kCorrelationIDKey = "c";
	public final static String kWilyBrtmBTNameKey = "w";
	public static final String kBrtmModuleName = "BrtmTrxDef";
	public static final String kBrtmNode = "Browser";
	public final static String kBrtmTrxTraceStartTimeKey = "StartTime";
	public final static String kBrtmTrxTraceDurationKey = "Duration";
	
	/* 
	 * Constants specific for client side Browser Agent / BRTM
	 */
	public final static String POST_PARAMETER_COUNT_KEY = "bCount";
	/**
	 * The parameter-name values here are "b" and "bCount", with "UB" kept alongside them.
	 */
	public final static String POST_PARAMETER_KEY_STARTS_WITH = "b";
	public final static String POST_PARAMETER_UNKNOWN_BROWSER_KEY = "UB";
	
	
	//Common logging module
    public static final Module kBrtmModule = new Module(kBrtmModuleName);
    
    
}
