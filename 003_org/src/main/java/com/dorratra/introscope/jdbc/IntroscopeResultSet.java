package com.dorratra.introscope.jdbc;

import java.sql.ResultSet;

/**
 * An interface defining a single package/assembly accessible 
 * ResultSet object.
 *
 */
public interface IntroscopeResultSet extends ResultSet {
} //IntroscopeResultSet
