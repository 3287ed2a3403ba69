/*
 * Builds a display name for a Sybase backend by reflectively reading the host-and-port and
 * database-name fields declared in the connection's superclass. The localized default template is
 * returned when the connection is null or no port was found. Otherwise host and port fill a
 * formatted template, with the database name added when it was read.
 */
package com.dorratra.introscope.agent.trace.jdbc;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.Field;
import java.sql.Connection;

/**
 * The Sybase pool formatter for the DB Name. This handles the Sybase
 * connection information by reading the host, port and database name from
 * private fields declared in the connection's superclass and uses them to
 * format the DB Name.
 *
 */

public class SybasePoolFormatter implements ISybaseDBNameFormatter
{

	/**
	 * Module tag for reporting reflection failures, also used by SybaseProxyFormatter.
	 */
	protected static final Module kModule = new Module("SQLNameFormatterUtilities");
	
    public String format(String inString, Connection conn, IStringLocalizer localizer, IModuleFeedbackChannel feedback)
    {
        String dbName = null;
        String currentHost = null;
        String currentPort = null;
        String templateName = "Agent_SQL_Backend_Sybase_Default_Template";
        // Each name is looked up on the connection's superclass, and each value goes into its own
        // variable, so the order of lookup does not matter.
        String[] cSybaseInfoFields = {
            "_currentHostPort",
            "_dbName"
        };
        // Fetched before the null check so every fallback path returns the same localized default.
        String outString = localizer.IStringLocalizer_getLocalizedString(templateName);
        if (conn != null)
        {
            String[] fields = cSybaseInfoFields;
            int fieldCount = fields.length;
            for (int i = 0; i < fieldCount; i++)
            {
                String fieldName = fields[i];
                try
                {
                    // Only the immediate superclass is searched, and setAccessible is needed
                    // because these fields are read even when private.
                    Field f = conn.getClass().getSuperclass().getDeclaredField(fieldName);
                    f.setAccessible(true);
                    Object oField = f.get(conn);
                    if (oField != null)
                    {
                        if (fieldName.equals("_dbName"))
                        {
                            dbName = oField.toString();
                        } else
                        {
                            currentHost = oField.toString();
                            // A value such as "dbhost:5000" splits at the first colon into host
                            // "dbhost" and port "5000"; without a colon the port stays null.
                            if (currentHost.contains(":"))
                            {
                                int semicolonIndex = currentHost.indexOf(":");
                                currentPort = currentHost.substring(semicolonIndex + 1);
                                currentHost = currentHost.substring(0, semicolonIndex);
                            }
                        }
                    }
                }
                catch (SecurityException e)
                {
                	// Each failure is reported and the loop moves on, so a missing _dbName still
                	// lets host and port be used.
                	feedback.error(kModule, "SecurityException: ", e);
                }
                catch (NoSuchFieldException e)
                {
                	feedback.error(kModule, "NoSuchFieldException: ", e);
                }
                catch (IllegalArgumentException e)
                {
                	feedback.error(kModule, "IllegalArgumentException: ", e);
                }
                catch (IllegalAccessException e)
                {
                	feedback.error(kModule, "IllegalAccessException: ", e);
                }
            }

            // A host without a port falls back to the default template, since both formatted
            // templates need the two values.
            if (currentHost != null && currentPort != null)
            {
                if (dbName != null)
                {
                    return localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Sybase_Template"
                    		, dbName, currentHost, currentPort);
                } else
                {
                    return localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SQL_Backend_Sybase_No_SID_Template"
                    		,currentHost, currentPort);
                }
            } else
            {
                return outString;
            }
        } else
        {
            return outString;
        }
    }

}
