package com.dorratra.introscope.agent.trace.jdbc;

import com.dorratra.util.text.IStringLocalizer;

/**
 * A DB Name formatting strategy for one kind of JDBC URL: it is given the part of the URL past the
 * vendor prefix.
 */
public interface IDBNameFormatter
{
    /**
     * @param inString the URL past its vendor prefix
     * @param localizer the localizer for user-visible strings
     * @return a string representing the database name
     */
    public String format(String inString, IStringLocalizer localizer);
}
