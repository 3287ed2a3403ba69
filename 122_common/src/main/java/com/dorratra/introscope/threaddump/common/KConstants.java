/*
 * Holds thread dump property keys and defaults, each read through Messages once during class
 * initialization. A failing lookup therefore surfaces on first use of the class, and later bundle
 * changes are not seen. The storage directory default gets the platform File.separator prepended.
 */
package com.dorratra.introscope.threaddump.common;

import com.dorratra.introscope.common15.properties.Messages;

import java.io.File;

public class KConstants {
	
	/**
	 * Each value is the bundle text for the quoted entry name, not that name itself, so editing
	 * the bundle entry changes the constant.
	 */
	public static final String AgentTimeOutKey = Messages.getString("Agent_TimeOut_Key");		//$NON-NLS-1$
	public static final String CachedTimeKey = Messages.getString("Cache_Time_Key"); 			//$NON-NLS-1$
	public static final String corepoolsizeKey = Messages.getString("Executor_pool_key");		//$NON-NLS-1$
	public static final String queuesizeKey = Messages.getString("Executor_queuesize_key");		//$NON-NLS-1$
	public static final String kEnablePropertyKey = Messages.getString("TD_Enable_prop_Key"); 		//$NON-NLS-1$
	
	// Constant Outfile Separator
	public static final String kFileStampSeperator = "_TD_";

	// Agent Side configuration constants
	public static final String KLatestCacheKey = Messages.getString("Timecache_size_key");				//$NON-NLS-1$
	/**
	 * These defaults stay Strings as read, so any numeric use needs parsing by the caller.
	 */
	public static final String KTimeOutDefault = Messages.getString("TimeOut_Default");					//$NON-NLS-1$
	public static final String KTimeCacheDefault = Messages.getString("Timecache_size_Default");		//$NON-NLS-1$
	public static final String KTDDirkey = Messages.getString("TD_storageDir_key");						//$NON-NLS-1$
	public static final String KTDSizeLimitkey = Messages.getString("TD_DiskLimit_key");				//$NON-NLS-1$
	public static final String KTDPurgeFrequencykey = Messages.getString("TD_DiskPugerFreq_Key");		//$NON-NLS-1$
	public static final String KTDPurgeAgingkey = Messages.getString("TD_DiskPugerAging_Key");			//$NON-NLS-1$
	
	// default for timecache
	public static final int kMaxcache 					= Messages.getInt("Timecache_MaxSize_default");				//$NON-NLS-1$
	/**
	 * Unlike the String defaults, these are read with getInt and are already ints.
	 */
	public static final int kmaxfiles 					= Messages.getInt("TD_MaxDiskLimit_default");				//$NON-NLS-1$
	/**
	 * This disk limit default is a String, while kmaxfiles above is an int.
	 */
	public static final String kTDDiskLimit = Messages.getString("TD_DiskLimit_default");				//$NON-NLS-1$

	// Thread Dump disk cache storage
	public static final String defaultTDdir = File.separator + Messages.getString("TD_storageDir_Default");	//$NON-NLS-1$
	public static final String KTDPurgeFrequencyDefault = Messages.getString("TD_DiskPugerFreq_Default");	//$NON-NLS-1$
	public static final String KTDPurgeAgingDefault = Messages.getString("TD_DiskPugerAging_Default");	//$NON-NLS-1$

}
