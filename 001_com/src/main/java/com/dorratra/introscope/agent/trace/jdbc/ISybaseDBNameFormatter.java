package com.dorratra.introscope.agent.trace.jdbc;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.sql.Connection;

/**
 * A general interface for DB Name formatting strategy. Useful for cases
 * involving pooling, when we're not positive what kind of connection we
 * have. SybasePoolFormatter implements this and SybaseProxyFormatter extends
 * it, which allows Sybase connections, poolable or otherwise, to use the same
 * DB Name formatting strategy.
 *
 */

public interface ISybaseDBNameFormatter
{
    /**
     * Format the database name with the arguments provided from the JDBC
     * connection.
     * @param inString
     * @param conn
     * @return a string representing the database name.
     */
    public String format(String inString, Connection conn, 
    		IStringLocalizer localizer, IModuleFeedbackChannel feedback);

}
