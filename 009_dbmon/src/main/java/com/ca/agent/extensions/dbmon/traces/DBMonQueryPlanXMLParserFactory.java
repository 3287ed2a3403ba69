/*
 * Returns a new XML plan parser for types whose upper-cased name starts with "SQL_SERVER" and
 * throws UnsupportedOperationException for any other type.
 */
package com.ca.agent.extensions.dbmon.traces;

import com.ca.agent.extensions.dbmon.helper.parser.QueryPlanXMLParser;
import com.ca.agent.extensions.dbmon.helper.parser.SQLServerQueryPlanXMLParser;

public class DBMonQueryPlanXMLParserFactory {

  private DBMonQueryPlanXMLParserFactory(){

  }

  public static QueryPlanXMLParser getPlanXMLParser(String dbType) {
    QueryPlanXMLParser parser = null;
    // Because this is a prefix match, "sql_server_2019" qualifies but "SQLSERVER" without the
    // underscore does not.
    if (dbType.toUpperCase().startsWith("SQL_SERVER")) {
      parser = new SQLServerQueryPlanXMLParser();
    } else {
      throw new UnsupportedOperationException("XML QueryPlan is UnSupported for DatabaseType " + dbType);
    }
    return parser;
  }
}
