package com.dorratra.introscope.extensions.shared.alertactions;

/**
 * Holds only static action-name strings, including the SNMP action's name.
 */
public final class KConsoleNotificationActionConstants {
	public static final String kConsoleNotificationActionName = "ConsoleNotificationAction";
	public static final String kSnmpNotificationActionName = "SnmpNotificationAction";
	
	private KConsoleNotificationActionConstants() {
		//This constant class shall not be instantiated from code
	}
}
