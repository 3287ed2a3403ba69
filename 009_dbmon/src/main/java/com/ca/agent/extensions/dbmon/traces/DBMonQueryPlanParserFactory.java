/*
 * Picks a plan mapper from the database type's prefix, compared after upper-casing, and returns
 * the plan it maps from the given result set. Only Oracle and MySQL prefixes are handled.
 */
package com.ca.agent.extensions.dbmon.traces;

import com.ca.agent.extensions.dbmon.entity.query.plan.DBMonQueryPlan;
import com.ca.agent.extensions.dbmon.entity.query.plan.MySqlDBMonQueryPlan;
import com.ca.agent.extensions.dbmon.entity.query.plan.OracleDBMonQueryPlan;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DBMonQueryPlanParserFactory {

  /**
   * Private, so the class is used only through its static method.
   */
  private DBMonQueryPlanParserFactory(){

  }

  /**
   * Example: "oracle_12c" becomes "ORACLE_12C" and takes the Oracle branch, while "PostgreSQL"
   * reaches the exception. A null dbType throws NullPointerException at toUpperCase.
   */
  public static DBMonQueryPlan getQueryPlanForDB(String dbType, ResultSet rs) throws SQLException {
    DBMonQueryPlan dbMonQueryPlan = null;
    if (dbType.toUpperCase().startsWith("ORACLE")) {
      dbMonQueryPlan = new OracleDBMonQueryPlan(rs).mapResultToPlan();
    } else if (dbType.toUpperCase().startsWith("MYSQL")) {
      dbMonQueryPlan = new MySqlDBMonQueryPlan(rs).mapResultToPlan();
    } else {
      throw new UnsupportedOperationException("QueryPlan snapshots are UnSupported for DatabaseType " + dbType);
    }
    return dbMonQueryPlan;
  }
}
