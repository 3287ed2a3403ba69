package com.dorratra.introscope.agent.trace.jdbc;

import com.dorratra.util.text.IStringLocalizer;

import java.sql.Connection;

/**
 * The DB Name formatting strategy for Oracle URLs, which may also read the connection.
 */
public interface IOracleDBNameFormatter
{
    /**
     * @param inString the URL past its vendor prefix
     * @param conn the JDBC connection of the URL, may be null
     * @param localizer the localizer for user-visible strings
     * @return a string representing the database name
     */
    public String format(String inString, Connection conn, IStringLocalizer localizer);
}
