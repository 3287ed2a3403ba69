/*
 * Fixed string keys and SNMP object identifiers for an alert action that sends traps. The destIp,
 * trapPort, snmpComm and snmpTrigger keys name the settings of a trap destination, and each OID
 * constant is built by appending a whole number to one shared dotted prefix. The constants hold no
 * behavior; other code uses them by reference.
 */
package com.dorratra.introscope.spec.server;

public interface KIntroscopeSNMPConstants {

    /**
     * Name of the SNMP Server action
     */
    static final String kActionName = "TriageMapAlertAction";

    /**
     * Keys used for the SNMP trap destination
     */
    static final String kSnmpDestIp = "destIp";
    static final String kSnmpTrapPort = "trapPort";
    static final String kSnmpComm = "snmpComm";
    static final String kSnmpTrigger = "snmpTrigger";
    static final String EMPTY_IP = "0.0.0.0";

    /**
     * oid related constants
     */
    static final String SnmpOidPrefix = "1.3.6.1.4.1.791.4.4.";
    
    /**
     * Concatenating the prefix with an int appends its decimal digits, so timestampOID is
     * "1.3.6.1.4.1.791.4.4.1". The trailing dot in the prefix keeps each suffix as a separate
     * final arc.
     */
    static final String timestampOID =           SnmpOidPrefix + 1;
    static final String sourcehostOID =          SnmpOidPrefix + 2;
    static final String ipOID =                  SnmpOidPrefix + 3;
    static final String messageOID =             SnmpOidPrefix + 4;
    static final String domainOID =              SnmpOidPrefix + 5;
    static final String hostOID =                SnmpOidPrefix + 6;
    static final String processOID =             SnmpOidPrefix + 7;
    static final String agentOID =               SnmpOidPrefix + 8;
    static final String metricOID =              SnmpOidPrefix + 9;
    static final String valueOID =               SnmpOidPrefix + 10;
    static final String dashboardUrlOID =        SnmpOidPrefix + 11;
    static final String thresholdOID =           SnmpOidPrefix + 12;
    static final String enableIntegrationOID =   SnmpOidPrefix + 13;
    static final String additionalMetricsOID =   SnmpOidPrefix + 14;
    static final String versionOID =             SnmpOidPrefix + 15;
    static final String statusOID =              SnmpOidPrefix + 16;
    static final String fullTimestampOID =       SnmpOidPrefix + 17;
    static final String summaryOID =             SnmpOidPrefix + 18;
    static final String isTestOID =              SnmpOidPrefix + 19;
    static final String alertTypeOID =           SnmpOidPrefix + 20;
    static final String alertedComponentOID =    SnmpOidPrefix + 21;
    static final String alertedComponentIdOID =  SnmpOidPrefix + 22;
    static final String alertedComponentNameOID= SnmpOidPrefix + 23;
    static final String alertNameOID =           SnmpOidPrefix + 24;
    static final String emHostOID =              SnmpOidPrefix + 25;
    /**
     * The suffix jumps from 25 to 27 here, so no constant in this interface yields the prefix plus
     * 26.
     */
    static final String mmSummaryAlertOID =      SnmpOidPrefix + 27;

}
