/*
 * Declares only string constants, with no behaviour: an action name, four setting keys, a
 * placeholder IPv4 address, and a set of object identifiers that each append a suffix to one
 * shared prefix. Interface fields are implicitly public, static and final. Each value here is a
 * compile-time constant, so Java inlines it into the classes that use it, and changing a value
 * means recompiling those classes.
 */
package com.dorratra.introscope.spec.server;

public interface KIntroscopeSNMPConstants {

	public static final String kActionName          = "TriageMapAlertAction";
	
	/**
	 * Each of these four values is a short name for a setting, not the setting's value.
	 */
	public static final String kSnmpDestIp          = "destIp";
	public static final String kSnmpTrapPort        = "trapPort";
	public static final String kSnmpComm            = "snmpComm";
    public static final String kSnmpTrigger         = "snmpTrigger";
    
    public final static String  EMPTY_IP                = "0.0.0.0";

	/**
	 * The trailing dot lets each identifier below be built by plain concatenation; without it,
	 * prefix + "1" would run into the last arc.
	 */
	public static final String SnmpOidPrefix                    = "1.3.6.1.4.1.791.4.4.";

    /**
     * Worked example: timestampOID becomes "1.3.6.1.4.1.791.4.4.1". Suffixes run from 1 to 25 and
     * then 27, skipping 18 and 26.
     */
    public static final String timestampOID                     = SnmpOidPrefix + "1";
    public static final String sourcehostOID                    = SnmpOidPrefix + "2";
    public static final String ipOID                            = SnmpOidPrefix + "3";
    public static final String messageOID                       = SnmpOidPrefix + "4";
    public static final String domainOID                        = SnmpOidPrefix + "5";
    public static final String hostOID                          = SnmpOidPrefix + "6";
    public static final String processOID                       = SnmpOidPrefix + "7";
    public static final String agentOID                         = SnmpOidPrefix + "8";
    public static final String metricOID                        = SnmpOidPrefix + "9";
    public static final String valueOID                         = SnmpOidPrefix + "10";
    public static final String dashboardUrlOID                  = SnmpOidPrefix + "11";
    public static final String thresholdOID                     = SnmpOidPrefix + "12";
    public static final String enableIntegrationOID             = SnmpOidPrefix + "13";
    public static final String additionalMetricsOID             = SnmpOidPrefix + "14";
    public static final String versionOID                       = SnmpOidPrefix + "15";
    public static final String statusOID                        = SnmpOidPrefix + "16";
    public static final String fullTimestampOID 	            = SnmpOidPrefix + "17";
    public static final String isTestOID 	                    = SnmpOidPrefix + "19";
	public static final String alertTypeOID                     = SnmpOidPrefix + "20";
	public static final String alertedComponentOID              = SnmpOidPrefix + "21";
	public static final String alertedComponentIdOID            = SnmpOidPrefix + "22";
	public static final String alertedComponentNameOID          = SnmpOidPrefix + "23";
	public static final String alertNameOID                     = SnmpOidPrefix + "24";
	public static final String emHostOID	                    = SnmpOidPrefix + "25";
	public static final String mmSummaryAlertOID                = SnmpOidPrefix + "27";
}
