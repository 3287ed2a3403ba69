package com.dorratra.introscope.agent.trace.jdbc;

/**
 * A database name formatter plugin: the JDBC URL prefix it handles and the formatter for the rest of
 * such URLs.
 */
public interface IGenericDBNameFormatter
{
    /**
     * @return the lowercase URL prefix, e.g. "jdbc:h2"
     */
    public String getDBPrefix();

    /**
     * @return the formatter for URLs with that prefix
     */
    public IDBNameFormatter getNameFormatter();
}
