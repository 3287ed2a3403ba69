/*
 * Decides by case-insensitive name matching whether an alert or management group belongs to the
 * triage map configuration module; each name test also requires the module test to pass.
 */
package com.dorratra.introscope.appmap.common;

public class AppMapAlertUtil {
	/**
	 * Both arguments must be non-null, since methods are called on them directly.
	 */
	public static boolean isResourceAlert(String alertName,String moduleName){
		if(
				(alertName.toLowerCase().startsWith("APM Resources_".toLowerCase())||
                alertName.equalsIgnoreCase("Triage Map Backend Calls Status")) &&
                isTriageMapBundle(moduleName))
			return true;
		else
			return false;
	}
    public static boolean isHomePageMG(String mgName,String moduleName){
        if(
                (mgName.toLowerCase().startsWith("APM Frontends ".toLowerCase())||
                 mgName.toLowerCase().startsWith("APM BT ".toLowerCase())||
                 mgName.equalsIgnoreCase("Triage Map Backend Calls Status")) &&
                isTriageMapBundle(moduleName))
             return true;
         else
             return false;
     }
    
    public static boolean isTriageMapBundle(String moduleName){
        if(moduleName.equalsIgnoreCase("Triage Map Configurations"))
        	return true;
        else
        	return false;
    }

}
