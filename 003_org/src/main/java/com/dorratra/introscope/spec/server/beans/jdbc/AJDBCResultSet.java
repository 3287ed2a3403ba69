package com.dorratra.introscope.spec.server.beans.jdbc;

import java.io.Externalizable;

/**
 * This is a wrapper for a JDBC Resultset
 * 
 */
public abstract class AJDBCResultSet implements Externalizable
{
  public AJDBCResultSet()
  {
  }

  /**
   * This method returns an array of column metadata information. The
   * description is the column name. The type is any Java primitive. The size is
   * the maximum number of characters that the string could have.
   */
  public abstract ColumnMetadata[] getMetadata();

  /**
   * Get the number of rows.
   */
  public abstract int size();

  /**
   * This method return the given value.
   * 
   * @param row
   *          , the row (record)
   * @param column
   *          , the column (field)
   */
  public abstract Object getValue(int row, int column);
}
