/*
 * Represents an application as an app-map owner whose identity is its name alone: equality and
 * hashing use only the name, and getId is always 0. A null name maps to one shared instance named
 * "Null".
 */
package com.dorratra.introscope.appmap.agent;

import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.util.HashCodeUtils;

public class AppDef implements IAppMapOwner {

	/**
	 * Returned for a null name. Its name is the non-null string "Null", so equals and hashCode
	 * never see a null name.
	 */
	private static final AppDef kNullAppDef = new AppDef("Null");
	
	private final String fAppName;

	private AppDef(String appName) {
		fAppName = appName;
	}
	
	public long getId() {
		return 0;
	}
	
	public String getName() {
		return fAppName;
	}
	
	public static AppDef getInstance(String appName) {
		if (appName == null) return kNullAppDef;
		return new AppDef(appName);
	}
	
	public static IAppMapOwner getNullInstance() {
		return kNullAppDef;
	}

    public String toString() {
        return new StringBuffer("Owner: ").append(fAppName).append("; type Application").toString();
    }

    public boolean isNullInstance() {
    	// Name equality counts here as well as identity, so getInstance("Null") builds a new
    	// object that still reports itself as the null instance.
    	if (this == kNullAppDef || equals(kNullAppDef)) return true;
    	else return false;
    }
    
	public boolean equals(Object b) {
		if (b == null) return false;
		if (!(b instanceof AppDef)) return false;
		AppDef a = (AppDef) b;

		return (fAppName.equals(a.fAppName));
	}
	
	public int hashCode() {
		int result = 17;
		result = HashCodeUtils.accumulateHashCode(result, fAppName);
		return result;
	}

	public final boolean isDelayedInstance() {
		return false;
	}
	
}
