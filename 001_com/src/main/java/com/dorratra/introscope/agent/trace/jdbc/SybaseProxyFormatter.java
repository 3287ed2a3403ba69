/*
 * Unwraps a proxy connection by reading its private _realConn field and passes the wrapped
 * connection to the inherited formatting.
 */
package com.dorratra.introscope.agent.trace.jdbc;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.Field;
import java.sql.Connection;

/**
 * Proxy formatter for Sybase connections, in case it is used with a proxy
 * connection. Must do some extra processing before using the superclasses
 * format method.
 *
 */

public class SybaseProxyFormatter extends SybasePoolFormatter
{

    public String format(String inString, Connection conn, 
    		IStringLocalizer localizer, IModuleFeedbackChannel feedback)
    {
        Connection nestedConn = null;
        try
        {
            // Looked up on the proxy's own class, not its superclass, unlike the fields the parent
            // formatter reads.
            Field f = conn.getClass().getDeclaredField("_realConn");
            f.setAccessible(true);
            Object oNested = f.get(conn);
            // A value that is not a Connection leaves nestedConn null.
            if (oNested instanceof Connection)
                nestedConn = (Connection)oNested;
        }
        catch (SecurityException e)
        {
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
        // If unwrapping failed, nestedConn is still null, so the parent returns its localized
        // default template.
        return super.format(inString, nestedConn,localizer, feedback);
    }

}
