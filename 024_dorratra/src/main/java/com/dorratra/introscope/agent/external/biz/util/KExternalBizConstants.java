package com.dorratra.introscope.agent.external.biz.util;

import com.dorratra.util.feedback.Module;

import java.util.HashMap;
import java.util.Map;

public final class KExternalBizConstants {
	
	public static final String kTenantKey = "t"; // tenant
	public static final String kDeviceKey =  "d"; // device type
	public static final String kSDKVersionKey =  "v"; // smartphone SDKVersion
	public static final String kWireleseProviderCarrierKey =  "n"; //wireless service provider name like verizon
	public static final String kWireleseConnectionTypeKey =  "l"; //wireless service connection type
	public static final String kOSKey =  "p"; // Operating System, aka, android
	public static final String kOSVersionKey =  "pv"; // OSVersion, aka,  android 2.2 etc
	public static final String kLocationKey =  "g"; // longitude:latitude:timestame
	public static final String kBusinessServiceNameKey = "bs";
	public static final String kBusinessTransactionNameKey = "bt"; // business transaction name
	public static final String kAppnameKey = "a"; // application name
	/**
	 * Map key under which HeaderExtractor stores the text following kSegmentSeparator.
	 */
	public static final String kMetricHeaderKey = "bt-name";
	/**
	 * HeaderExtractor splits only at the first occurrence, and only when it is not the first
	 * character.
	 */
	public static final String kSegmentSeparator = "$";
	
	/**
	 * Maps the short attributeKey letters to the InvocationData keys that SinglePerIntervalCounter
	 * reads. It is filled once in the static block below. Keys without an entry, such as "pv",
	 * "bs" and "bt", cannot be used as attributeKey.
	 */
	public static final Map<String, String> propertykeys = new HashMap<String, String>();
	
	static {
		propertykeys.put("n", "x-apm-bt.Carrier");
		propertykeys.put("g", "x-apm-bt.Location");
		propertykeys.put("d", "x-apm-bt.Device");
		propertykeys.put("p", "x-apm-bt.OS Version");
		propertykeys.put("l", "x-apm-bt.Connection");
		propertykeys.put("v", "x-apm-bt.Identifier Version");
		propertykeys.put("t", "x-apm-bt.Tenant");
		propertykeys.put("a", "x-apm-bt.Application Name");
	}
	
	
	public static final String kCorrelationIDKey = "c"; // correlation ID of the transactions
	
	
	public static final String kWilyBrtmBTNameKey = "w"; // BT name from wily RUM code is appended with this prefix 
	
	public static final String kBrtmModuleName = "BrtmTrxDef"; // Brtm Module name
	public static final String kBrtmNode = "Browser"; // Brtm node
	public static final String kBrtmTrxTraceStartTimeKey = "startTime"; // startTime in ms of the page load
	public static final String kBrtmTrxTraceDurationKey = "duration"; // total time taken for page load

	public static final String POST_PARAMETER_COUNT_KEY = "bCount"; // key having the count for the number of POST parameters
	/**
	 * kBusinessServiceNameKey and kBusinessTransactionNameKey also begin with "b", so a prefix
	 * test alone matches them as well.
	 */
	public static final String POST_PARAMETER_KEY_STARTS_WITH = "b"; // Post parameters to start from the string "b". Example: b1, b2, bPassword etc


	/**
	 * Created once during class initialization from kBrtmModuleName.
	 */
	public static final Module kBrtmModule = new Module(kBrtmModuleName);
}
