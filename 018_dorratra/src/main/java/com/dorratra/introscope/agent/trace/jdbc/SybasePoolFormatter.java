/*
 * Builds a localized Sybase backend metric name from a JDBC connection by reading the private
 * fields "_currentHostPort" and "_dbName" from the connection's superclass through reflection.
 * "_currentHostPort" is split at its first colon, so "db1:5000" gives host "db1" and port "5000".
 * When host and port are both found, one of two templates is filled, depending on whether a
 * database name was read. Otherwise, including when the connection is null, the default template
 * text is returned. A reflection failure on one field is logged and does not stop the other field
 * from being read.
 */
package com.dorratra.introscope.agent.trace.jdbc;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.Field;
import java.sql.Connection;

public class SybasePoolFormatter implements ISybaseDBNameFormatter {
	
	// -----------------------------------------------------------------------
	// Agent internals
	// -----------------------------------------------------------------------

	// For debugging and messaging
	protected static final Module kModule = new Module("SQLNameFormatterUtilities");

	
	public String format(String inString, Connection inDBConnection,
			IStringLocalizer sl, IModuleFeedbackChannel feedback) {
		
		String returnMetricName = sl.IStringLocalizer_getLocalizedString("Agent_SQL_Backend_Sybase_Default_Template");
		
		String hostName = null;
		String dbName = null;
		String portNumber = null;
		
		final String[] INFO_FIELDS = {"_currentHostPort", "_dbName"};
		
		if (inDBConnection == null)
			return returnMetricName;

		for (String objectFieldName : INFO_FIELDS) {
			try {
				// Only the direct superclass is searched. If the fields are declared on another
				// class, NoSuchFieldException is logged and the default template remains.
				Class objectClass = inDBConnection.getClass();
				Class superClass = objectClass.getSuperclass();		
	
				// The fields are read from the connection's superclass; null values are skipped.
	
				Field field = superClass.getDeclaredField(objectFieldName);
				field.setAccessible(true);
				Object valueObj = field.get(inDBConnection);
	
				
				if (valueObj == null)
					continue;
				
				if (objectFieldName.equals("_dbName")){
				
					dbName = valueObj.toString();
					
				} else {				
					
					// host and port are together in the "_currentHostPort" field.
					
					String hostPort = valueObj.toString();
					
					// A value without a colon sets neither host nor port, which leads to the
					// default template.
					if (hostPort.contains(":")) {
						int colonPos = hostPort.indexOf(":");
						portNumber = hostPort.substring(colonPos + 1);
						hostName = hostPort.substring(0, colonPos);
					}
				} 
			} catch (SecurityException e) {
					feedback.error(kModule, "SecurityException: ", e);
			} catch (NoSuchFieldException e) {
				feedback.error(kModule, "NoSuchFieldException: ", e);
			} catch (IllegalArgumentException e) {
				feedback.error(kModule, "IllegalArgumentException: ", e);
			} catch (IllegalAccessException e) {
				feedback.error(kModule, "IllegalAccessException: ", e);
			} 
		}
		
		
		// The database name alone is not enough: without both host and port the default template
		// text is kept.
		if (hostName != null && portNumber != null) {
			if (dbName != null){
				returnMetricName = sl.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Sybase_Template", dbName, hostName, portNumber);
			} else {
				returnMetricName = sl.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Sybase_No_SID_Template", hostName, portNumber);
			}
		}
		
		return returnMetricName;
	}
}
